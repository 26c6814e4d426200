package net.zenviren.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's ParseJsonMap, which can't be had: a parsed JSON object that answers
 * values by key or by a dotted path such as "data.files".
 */
public class ParseJsonMap extends LinkedHashMap<String, Object> {

	public int getInt(String key) {
		return ((Number) get(key)).intValue();
	}

	/** Follows each dot into a nested object; null when a part of the path is missing. */
	public Object getValue(String path) {
		Object value = this;
		for (String part : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(part);
		}
		return value;
	}
}
