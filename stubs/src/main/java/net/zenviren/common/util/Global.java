package net.zenviren.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's Global, which can't be had: a process-wide attribute store that the
 * starter fills and the modules read.
 */
public class Global {

	private static final Map<String, Object> attrs = new ConcurrentHashMap<>();

	public static void putAttr(String key, Object value) {
		attrs.put(key, value);
	}

	public static Object getAttr(String key) {
		return attrs.get(key);
	}
}
