/*
 * Base64 of the UTF-8 bytes; for example, "ab" encodes to "YWI=".
 */
package com.ralledor.android56.util;

import android.util.Base64;

public class StringUtil {

	/** Base64编码（不换行） */
	public static String encodeBase64(String s) {
		return Base64.encodeToString(s.getBytes(java.nio.charset.Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
