package net.zenviren.cloud.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's RefreshValueBeansMgr, which can't be had: it holds the values read by a
 * refresh and answers them by key.
 */
public class RefreshValueBeansMgr {

	private final Map<String, String> values = new LinkedHashMap<>();

	void putValue(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
