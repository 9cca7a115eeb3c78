/*
 * Converts between "yyyy-MM-dd HH:mm:ss" strings and Date, and shows a date with less detail the
 * closer it falls to the current calendar day. getCNDate chains the two, and main runs a sample.
 */
package com.jaldano.parentTask.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Compares calendar fields only. With today 2012-07-03, a time of 11:23 gives "11:23" on the
	 * 3rd, "1日11:23" on the 1st, "5月03日11:23" in May, and "2011年7月3日11:23" a year earlier. Future
	 * dates follow the same rules.
	 */
	public static String formatTime(Date date) {
		String result = "";

		Calendar newCalendar = Calendar.getInstance();
		Calendar nowCalendar = Calendar.getInstance();
		newCalendar.setTime(date);
		nowCalendar.setTime(new Date(System.currentTimeMillis()));

		int newYear = newCalendar.get(Calendar.YEAR);
		int newMonth = newCalendar.get(Calendar.MONTH) + 1;
		int newDay = newCalendar.get(Calendar.DATE);

		int nowYear = nowCalendar.get(Calendar.YEAR);
		int nowMonth = nowCalendar.get(Calendar.MONTH) + 1;
		int nowDay = nowCalendar.get(Calendar.DATE);
		if (newYear == nowYear) {
			if (newMonth == nowMonth) {
				if (newDay == nowDay)
					result = formatTime("HH:mm", newCalendar.getTime());
				else
					result = formatTime("d日HH:mm", newCalendar.getTime());
			} else
				result = formatTime("M月dd日HH:mm", newCalendar.getTime());
		} else
			result = formatTime("yyyy年M月d日HH:mm", newCalendar.getTime());
		return result;
	}

	/**
	 * Only exceptions from format are caught and retried with the default pattern; an invalid
	 * pattern throws from the constructor, outside the try.
	 */
	public static String formatTime(String pattern, Date date) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(pattern);
		String result = null;
		try {
			result = sDateFormat.format(date);
		} catch (Exception e) {
			SimpleDateFormat sDateFormat2 = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
			result = sDateFormat2.format(date);
		}
		return result;
	}

	public static Date string2date(String s) {
		DateFormat format = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
		Date dd = null;

		try {
			// On a parse failure the stack trace is printed and null is returned.
			dd = format.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dd;
	}

	public static String getCNDate(String time_str) {
		Date d = string2date(time_str);
		// A string that does not parse is shown as given.
		return d == null ? time_str : formatTime(d);
	}

	public static void main(String[] args) {
		String d = "2012-07-03 11:23:22";
		Date date = TimeUtils.string2date(d);
		System.out.println(date);
		String s = TimeUtils.formatTime(date);
		System.out.println(s);
	}
}
