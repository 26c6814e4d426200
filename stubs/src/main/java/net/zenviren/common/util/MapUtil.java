package net.zenviren.common.util;

import java.util.Map;

/**
 * Stand-in for the maker's MapUtil, which can't be had: only the members this project calls.
 */
public class MapUtil {

	public static String getString(Map<?, ?> map, String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	public static long getLong(Map<?, ?> map, String key) {
		Object value = map.get(key);
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}
}
