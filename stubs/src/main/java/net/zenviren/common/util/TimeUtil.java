package net.zenviren.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the maker's TimeUtil, which can't be had: only the members this project calls.
 */
public class TimeUtil {

	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static String format(long millis) {
		return format(new Date(millis));
	}
}
