/*
 * Small null-safe string checks.
 */
package com.ralledor.android56.util;

public class StringHelper {

	public static boolean IsNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** 去掉小数末尾的0，如 12.50 -> 12.5，3.00 -> 3 */
	public static String TrimTailZero(String num) {
		// Without a decimal point nothing is trimmed, which keeps "100" from becoming "1".
		if (num == null || num.indexOf('.') < 0)
			return num;
		return num.replaceAll("0+$", "").replaceAll("\\.$", "");
	}
}
