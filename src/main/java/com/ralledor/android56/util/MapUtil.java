/*
 * Copies between a String-keyed Map and an Android Bundle, and builds a zero-padded year-month-day
 * string. The two conversions are not symmetric: bundleToMap keeps every value, while mapToBundle
 * keeps only four types.
 */
package com.ralledor.android56.util;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapUtil {

	public static android.os.Bundle mapToBundle(Map<String, Object> map) {
		android.os.Bundle b = new android.os.Bundle();
		Set<Map.Entry<String, Object>> set = map.entrySet();
		Iterator<Map.Entry<String, Object>> iter = set.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			String key = entry.getKey();
			Object val = entry.getValue();
			// Only String, Long, Double and Boolean values are copied; null, Integer and any other
			// type are skipped without error.
			if (val instanceof String) {
				b.putString(key, (String)val);
			} else if (val instanceof Long) {
				b.putLong(key, (Long)val);
			} else if (val instanceof Double) {
				b.putDouble(key, (Double)val);
			}else if (val instanceof Boolean){
				b.putBoolean(key, (Boolean)val);
			}
		}
		return b;
	}

	public static Map bundleToMap(android.os.Bundle b) {
		Map<String, Object> map = new HashMap<String, Object>();
		Set<String> keys = b.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Object val = b.get(key);
			map.put(key, val);
		}
		return map;
	}
	
	/**
	 * 将年、月、日格式化成不包含时间的日期（2009-08-08）
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public static String dateToStringWithoutTime(int year, int month, int day) {
		StringBuffer sb = new StringBuffer();
		sb.append(year + "-");
		// Single-digit parts get a leading zero, so (2009, 8, 8) gives 2009-08-08; the month is
		// written as given, with no offset applied.
		if (month < 10) {
			sb.append("0");
		}
		sb.append(month + "-");
		if (day < 10) {
			sb.append("0");
		}
		sb.append(day);
		return sb.toString();
	}
}
