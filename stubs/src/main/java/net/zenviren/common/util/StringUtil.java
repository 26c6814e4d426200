package net.zenviren.common.util;

import java.util.List;

/**
 * Stand-in for the maker's StringUtil, which can't be had: only the members this project calls.
 */
public class StringUtil {

	/** Joins the items' string forms with the separator; an empty list gives "". */
	public static String join(List<?> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(o);
		}
		return sb.toString();
	}
}
