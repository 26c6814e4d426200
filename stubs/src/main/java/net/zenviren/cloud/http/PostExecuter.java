package net.zenviren.cloud.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the maker's PostExecuter, which can't be had: one HTTP POST, its body either form
 * fields or a JSON document. An answer outside 2xx throws.
 */
public class PostExecuter {

	private static final Logger log = LoggerFactory.getLogger(PostExecuter.class);
	private static final ObjectMapper mapper = new ObjectMapper();

	private final int connectTimeout;
	private final int readTimeout;
	private String url;
	private boolean print = true;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final Map<String, String> formParams = new LinkedHashMap<>();
	private Object body;

	PostExecuter(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public PostExecuter url(String url) {
		this.url = url;
		return this;
	}

	/** Leaves the answer out of the log. */
	public PostExecuter setNotPrint() {
		this.print = false;
		return this;
	}

	public Headers headers() {
		return new Headers();
	}

	public Params params() {
		return new Params();
	}

	public String executeString() throws IOException {
		String answer = new String(executeBytes(), StandardCharsets.UTF_8);
		if (print) {
			log.info("POST " + url + " answered: " + answer);
		}
		return answer;
	}

	public byte[] executeBytes() throws IOException {
		byte[] payload;
		if (body != null) {
			payload = mapper.writeValueAsBytes(body);
		} else {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : formParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			payload = sb.toString().getBytes(StandardCharsets.UTF_8);
			headers.putIfAbsent("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			headers.forEach(conn::setRequestProperty);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(payload);
			}
			int status = conn.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("POST " + url + " answered HTTP " + status);
			}
			try (InputStream is = conn.getInputStream()) {
				return StreamUtils.copyToByteArray(is);
			}
		} finally {
			conn.disconnect();
		}
	}

	public class Headers {
		public Headers setContentTypeToUtf8Json() {
			headers.put("Content-Type", "application/json; charset=UTF-8");
			return this;
		}

		public PostExecuter endHeaders() {
			return PostExecuter.this;
		}
	}

	public class Params {
		public Params addMapParams(Map<String, String> params) {
			formParams.putAll(params);
			return this;
		}

		/** A body is sent as JSON in place of the form fields. */
		public Params setBody(Object value) {
			body = value;
			return this;
		}

		public PostExecuter endParams() {
			return PostExecuter.this;
		}
	}
}
