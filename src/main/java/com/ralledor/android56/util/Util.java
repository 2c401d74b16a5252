/*
 * Converts records between maps, JSON objects, cursors and ContentValues, and offers tolerant
 * typed getters over maps, date forwarding, order-number cleaning, MD5 hex and id generation. The
 * map getters go through toString, so a value stored as any type can be read as text.
 */
package com.ralledor.android56.util;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;
import android.database.Cursor;

public class Util {

	public static String getString(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? null : v.toString();
	}

	public static String getString(Map<String, Object> m, String key, String def) {
		String v = getString(m, key);
		return v == null ? def : v;
	}

	/**
	 * Numbers convert directly, so a Double 3.7 gives 3; null or empty gives 0; any other text
	 * must parse as a long or NumberFormatException is thrown.
	 */
	public static long getLong(Map<String, Object> m, String key) {
		Object v = m.get(key);
		if (v instanceof Number)
			return ((Number) v).longValue();
		return isEmpty(getString(m, key)) ? 0 : Long.parseLong(v.toString());
	}

	public static boolean getBoolean(Map<String, Object> m, String key) {
		// Only the text "true" counts, so a Boolean true works but "1" or "TRUE" gives false.
		return "true".equals(getString(m, key));
	}

	public static BigDecimal getBigDecimal(Map<String, Object> m, String key) {
		Object v = m.get(key);
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		String s = getString(m, key);
		// Values that are not BigDecimal go through toString, so a Double 0.5 becomes 0.5; empty
		// gives ZERO.
		return isEmpty(s) ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static boolean isEmpty(String s) {
		return StringHelper.IsNullOrEmpty(s);
	}

	public static String formatDate(Date d, String pattern) {
		return DatetimeHelper.FormatDatetime(pattern, d);
	}

	/** 毫秒数文本格式化 */
	public static String formatDate(String millis, String pattern) {
		// The argument order differs from the Date overload: the millis text comes first, then the
		// pattern.
		return DatetimeHelper.FormatDatetime(millis, pattern);
	}

	/** mode 1: "yyyy-MM-dd HH:mm" 或 "yyyy-MM-dd" */
	public static Date toDate(String text, int mode) {
		// Text longer than ten characters, the length of a date-only value, goes to the parser for
		// dates with hours and minutes; the text must not be null.
		return text.length() > 10 ? DatetimeHelper.DateOfShortString(text)
				: DatetimeHelper.DateOfString(text, "yyyy-MM-dd");
	}

	/** 清理录入或扫描的单号，无内容时返回null */
	public static String getNoStr(String typed) {
		if (typed == null)
			return null;
		// All whitespace is removed, inside as well as at the ends, so " AB 12\n" becomes "AB12".
		String no = typed.replaceAll("\\s", "");
		return no.length() == 0 ? null : no;
	}

	public static Map<String, Object> toMap(JSONObject o) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = o.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object v = o.opt(key);
			// JSONObject.NULL becomes a Java null, so callers only need to test for null.
			map.put(key, v == JSONObject.NULL ? null : v);
		}
		return map;
	}

	public static Map<String, Object> toMap(Cursor c) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Every column is read as a string, whatever its stored type.
		for (int i = 0; i < c.getColumnCount(); i++)
			map.put(c.getColumnName(i), c.getString(i));
		return map;
	}

	public static JSONObject toJson(Cursor c) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < c.getColumnCount(); i++) {
				switch (c.getType(i)) {
				case Cursor.FIELD_TYPE_INTEGER:
					o.put(c.getColumnName(i), c.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					o.put(c.getColumnName(i), c.getDouble(i));
					break;
				// NULL columns are left out of the JSON instead of being stored as null.
				case Cursor.FIELD_TYPE_NULL:
					break;
				default:
					o.put(c.getColumnName(i), c.getString(i));
				}
			}
		} catch (JSONException e) {
			// The checked JSONException is rethrown unchecked.
			throw new RuntimeException(e);
		}
		return o;
	}

	public static JSONObject toJson(Map<String, Object> m) {
		return new JSONObject(m);
	}

	public static ContentValues toValues(Map<String, Object> m) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Object> e : m.entrySet()) {
			Object v = e.getValue();
			// Types without a ContentValues overload, such as Float or BigDecimal, are stored as
			// their text.
			if (v == null)
				values.putNull(e.getKey());
			else if (v instanceof Integer)
				values.put(e.getKey(), (Integer) v);
			else if (v instanceof Long)
				values.put(e.getKey(), (Long) v);
			else if (v instanceof Double)
				values.put(e.getKey(), (Double) v);
			else if (v instanceof Boolean)
				values.put(e.getKey(), (Boolean) v);
			else
				values.put(e.getKey(), v.toString());
		}
		return values;
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Masking with 0xff and %02x gives two lowercase digits per byte, so a byte of -1
			// prints ff and the result is always 32 characters.
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String guid() {
		// A random UUID without hyphens, 32 hex characters long.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
