package net.zenviren.common.util;

/**
 * Stand-in for the maker's BasicUtil, which can't be had: only the members this project calls.
 */
public class BasicUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
