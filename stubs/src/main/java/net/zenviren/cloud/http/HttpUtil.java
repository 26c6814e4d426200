package net.zenviren.cloud.http;

/**
 * Stand-in for the maker's HttpUtil, which can't be had: it hands out request builders that send
 * real requests through HttpURLConnection.
 */
public class HttpUtil {

	private final int connectTimeout;
	private final int readTimeout;

	/**
	 * Timeouts are in milliseconds, 0 meaning none. The third value has no use with
	 * HttpURLConnection and is ignored.
	 */
	public HttpUtil(int connectTimeout, int readTimeout, int unused) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public PostExecuter post() {
		return new PostExecuter(connectTimeout, readTimeout);
	}
}
