/*
 * Forwards to DatetimeHelper with the pattern moved to the first argument.
 */
package com.ralledor.android56.util;

import java.util.Date;

public class DateUtil {

	public static String formatDate(Date d, String pattern) {
		return DatetimeHelper.FormatDatetime(pattern, d);
	}
}
