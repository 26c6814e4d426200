package net.zenviren.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the maker's JacksonUtil, which can't be had: JSON through Jackson.
 */
public class JacksonUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static Object parseJsonString(String json, Class<?> cls) throws Exception {
		return mapper.readValue(json, cls);
	}
}
