/*
 * Converts between Date objects, epoch-millisecond strings and text through SimpleDateFormat, and
 * does simple day arithmetic and comparison on Dates. Each method builds its own formatter or
 * Calendar, so calls share no state, and all of them use the device's default locale and time
 * zone. Parsing failures come back as unchecked RuntimeExceptions carrying only the original
 * message.
 */
package com.ralledor.android56.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatetimeHelper {

	/**
	 * 格式化
	 * 
	 * @param formatStr
	 * @param dto
	 * @return
	 */
	public static String FormatDatetime(String formatStr, Date dto) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(formatStr);
		return dateFormat.format(dto);
	}

	/**
	 * 按默认格式（不含毫秒）格式化
	 * @param dto
	 * @return
	 */
	public static String FormatDatetime(Date dto) {
		return FormatDatetime(dto, false);
	}
	
	/**
	 * 格式化
	 * @param dto
	 * @param isSecond
	 * @return
	 */
	public static String FormatDatetime(Date dto, boolean isSecond) {
		// The millisecond pattern is used only when isSecond is true; false drops the .SSS part,
		// giving 14:05:09 rather than 14:05:09.123.
		String formatString = "yyyy-MM-dd HH:mm:ss.SSS";
		if (!isSecond) {
			formatString = "yyyy-MM-dd HH:mm:ss";
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
		return dateFormat.format(dto);
	}
    
    /**
     * 获取时间字符串格式
     * @param longStr 毫秒
     * @param format 格式
     * @return
     */
    public static String FormatDatetime(String longStr, String...format){
    	String pattern = "yyyy-MM-dd HH:mm:ss";
    	// Only the first extra argument is taken as the pattern; any further ones are ignored.
    	if(format.length>0)
    		pattern = format[0];
    	// longStr must be a decimal count of milliseconds since the epoch; other text throws
    	// NumberFormatException before any formatting.
    	long millisecond = Long.parseLong(longStr);
    	SimpleDateFormat simpleDateFormat=new SimpleDateFormat(pattern); 
    	return simpleDateFormat.format(millisecond);
    }
	
	/**
	 * 字符串转日期对象
	 * 
	 * @param dateStr
	 * @return
	 */
	public static Date DateOfString(String dateStr, String...format) {
		String pattern = "yyyy-MM-dd HH:mm:ss";
		if(format.length>0)
			pattern = format[0];
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			return sdf.parse(dateStr);
		} catch (Exception e) {
			// The ParseException's type and cause are lost here; callers see a RuntimeException
			// holding just its message.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Same as DateOfString, but the default pattern stops at minutes, so the parsed Date has zero
	 * seconds and milliseconds.
	 */
	public static Date DateOfShortString(String dateStr, String...format) {
		String pattern = "yyyy-MM-dd HH:mm";
		if(format.length>0)
			pattern = format[0];
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			return sdf.parse(dateStr);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * 获取日期
	 * 
	 * @return
	 */
	public static Date GetDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Formatting to yyyy-MM-dd and parsing back drops the time of day, giving midnight of
			// today in the default time zone.
			return sdf.parse(sdf.format(new Date()));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * 获取日期加时间
	 * 
	 * @return
	 */
	public static Date GetFullDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return sdf.parse(sdf.format(new Date()));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * 添加天数
	 * 
	 * @param d
	 * @param count
	 * @return
	 */
	public static Date AddDateDays(Date d, int count) {
		Calendar calendar=Calendar.getInstance();   
	    calendar.setTime(d);
	    // Calendar.add carries into months and years, so adding 1 to the 31st gives the 1st of the
	    // next month; negative counts go back.
	    calendar.add(Calendar.DAY_OF_MONTH, count);
		return calendar.getTime();
	}
	
	/**
	 * 获取时间差
	 * 
	 * @param d1
	 * @param d2
	 * @param type 获取的类型：1->秒，2->分，3->时，4->天
	 * @return
	 */
	public static long GetTimeDiff(Date d1, Date d2, int type) {
		// Positive when d1 is later than d2. Long division truncates toward zero: 90 seconds apart
		// gives 1 for type 2, and -90 seconds gives -1. Any type other than 1, 2 or 3 yields days.
		long diff = d1.getTime() - d2.getTime();
		long result = 0;
		if (type == 1) {
			// 秒
			result = diff / 1000;
		} else if (type == 2) {
			// 分
			result = diff / (60 * 1000);
		} else if (type == 3) {
			// 时
			result = diff / (60 * 60 * 1000);
		} else {
			// 天
			result = diff / (24 * 60 * 60 * 1000);
		}
		return result;
	}
	
	/**
	 * 判断2个日期是否为同一天
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isSameDate(Date date1, Date date2) {
		// Only year, month and day of month are compared, so two times on the same calendar day
		// match whatever their hours.
		boolean bl = false;
		Calendar now = Calendar.getInstance();
		now.setTime(date1);
		Calendar date = Calendar.getInstance();
		date.setTime(date2);
		// 比较
		if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
				&& now.get(Calendar.MONTH) == date.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
			bl = true;
		}
		return bl;
	}
}
