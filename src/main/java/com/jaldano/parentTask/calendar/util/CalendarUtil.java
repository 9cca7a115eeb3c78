/*
 * Turns a Gregorian date into the lunar label shown in a calendar cell. The constructor counts the
 * days from the base day to the date and walks the year table month by month, leap months
 * included, until the count falls inside one month. It then records month, day and leap flag
 * through set. toString builds the text from those fields, or returns the Gregorian label when no
 * lunar date was found.
 */
package com.jaldano.parentTask.calendar.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 农历日期：toString()给出日历格子里的农历文字，初一显示月份（如“正月”“闰四月”），其余显示日子（如“初五”“廿三”）。
 * 表中每项是1900到2100年中一个农历年：第0~11位为1~12月是否大月（30天），第12~15位为闰月月份（0无闰月），第16位为闰月是否大月
 */
public class CalendarUtil {
	private static final int[] LUNAR_INFO = {
			0x08bd2, 0x00752, 0x00ea5, 0x05b2a, 0x0064b, 0x00a9b, 0x14aa6, 0x0056a, 0x00b59, 0x02baa,
			0x00752, 0x06da5, 0x00b25, 0x00a4b, 0x15a4b, 0x002ad, 0x0056b, 0x135b1, 0x00da9, 0x17e92,
			0x00e92, 0x00d25, 0x16d0d, 0x00a56, 0x002b6, 0x14ad5, 0x006d4, 0x00ea9, 0x02f4a, 0x00e92,
			0x066a6, 0x0052b, 0x00a57, 0x15956, 0x00b5a, 0x006d4, 0x13761, 0x00749, 0x17b13, 0x00a93,
			0x0052b, 0x1651b, 0x00aad, 0x0056a, 0x14da5, 0x00ba4, 0x00b49, 0x02d4b, 0x00a95, 0x07aad,
			0x00536, 0x00aad, 0x15aca, 0x00db2, 0x00da4, 0x13ea1, 0x00d4a, 0x08595, 0x00a97, 0x00556,
			0x06575, 0x00ad5, 0x006d2, 0x04755, 0x00ea5, 0x0064a, 0x0364f, 0x00a9b, 0x07ada, 0x0056a,
			0x00b69, 0x05bb2, 0x00b52, 0x00b25, 0x04b2b, 0x00a4b, 0x08aab, 0x002ad, 0x0056d, 0x165a9,
			0x00da9, 0x00d92, 0x04e95, 0x00d25, 0x0ae4d, 0x00a56, 0x002b6, 0x172b5, 0x006d5, 0x00ea9,
			0x05f52, 0x00e92, 0x00d26, 0x0352e, 0x00a57, 0x08ad6, 0x0035a, 0x006d5, 0x05769, 0x00749,
			0x00693, 0x04a9b, 0x0052b, 0x00a5b, 0x02aae, 0x0056a, 0x07dd5, 0x00ba4, 0x00b49, 0x05d53,
			0x00a95, 0x0052d, 0x0453d, 0x00ab5, 0x09baa, 0x005d2, 0x00da5, 0x16e8a, 0x00e4a, 0x00c95,
			0x04a9e, 0x00556, 0x00ab5, 0x02ada, 0x006d2, 0x06765, 0x00f25, 0x0064a, 0x05657, 0x004ab,
			0x0055b, 0x0356e, 0x00b69, 0x0bf52, 0x00b52, 0x00b25, 0x16d0b, 0x00a4b, 0x004ab, 0x052bb,
			0x005ad, 0x00b6a, 0x02daa, 0x00d92, 0x07ea5, 0x00d25, 0x00a55, 0x15a4d, 0x004b6, 0x005b5,
			0x136d2, 0x00ec9, 0x08f92, 0x00e92, 0x00d26, 0x16516, 0x00a57, 0x004d6, 0x14365, 0x00755,
			0x00749, 0x0374b, 0x00693, 0x07aab, 0x0052b, 0x00a5b, 0x05aba, 0x0056a, 0x00b65, 0x04baa,
			0x00b49, 0x08d95, 0x00a95, 0x0052d, 0x0656d, 0x00ab5, 0x005aa, 0x045d5, 0x00da5, 0x00d4a,
			0x03e4d, 0x00c96, 0x07cce, 0x00556, 0x00ab5, 0x15ad2, 0x006d2, 0x00ea5, 0x0472a, 0x0068b,
			0x08697, 0x004ab, 0x0055b, 0x16556, 0x00b6a, 0x00752, 0x04b95, 0x00b45, 0x00a8b, 0x02a4f,
			0x004ab
	};
	private static final String[] MONTH_NAMES = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] DAY_TENS = { "初", "十", "廿", "三" };
	private static final String[] DIGITS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private int lunarMonth;
	private int lunarDay;
	private boolean leap;
	private String gregorian;

	public CalendarUtil(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		gregorian = (month + 1) + "月" + day + "日";
		// Working in GMT keeps every day exactly DAY_MILLIS long, so daylight-saving shifts cannot
		// make the division below lose or gain a day.
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		utc.clear();
		utc.set(1900, Calendar.JANUARY, 31);
		long base = utc.getTimeInMillis();
		utc.set(year, month, day);
		// offset is the number of whole days since the base day; 0 means the base day itself.
		int offset = (int) ((utc.getTimeInMillis() - base) / DAY_MILLIS);
		// Dates before the base day keep lunarMonth at 0, so toString shows the Gregorian text.
		if (offset < 0) {
			return;
		}
		// If the offset outlasts every year in the table, the loops end without calling set, and
		// the Gregorian text is used.
		for (int y = 0; y < LUNAR_INFO.length; y++) {
			int info = LUNAR_INFO[y];
			int leapMonth = (info >> 12) & 0xF;
			for (int m = 1; m <= 12; m++) {
				// Bit m-1 chooses 30 or 29 days; for m=3, mask 1<<2 tests bit 2.
				int days = (info & (1 << (m - 1))) != 0 ? 30 : 29;
				if (offset < days) {
					set(m, offset + 1, false);
					return;
				}
				offset -= days;
				// The leap month is counted right after the regular month with the same number.
				// With offset 40, a 30-day month 4 and a 29-day leap month 4, month 4 uses 30,
				// which leaves 10, and the date lands on leap month 4, day 11.
				if (m == leapMonth) {
					days = (info & 0x10000) != 0 ? 30 : 29;
					if (offset < days) {
						set(m, offset + 1, true);
						return;
					}
					offset -= days;
				}
			}
		}
	}

	private void set(int month, int day, boolean leap) {
		this.lunarMonth = month;
		this.lunarDay = day;
		this.leap = leap;
	}

	@Override
	public String toString() {
		// Only set gives lunarMonth a value of 1 to 12, so 0 marks "no lunar date".
		if (lunarMonth == 0) {
			return gregorian;
		}
		if (lunarDay == 1) {
			return (leap ? "闰" : "") + MONTH_NAMES[lunarMonth - 1] + "月";
		}
		// Days 10, 20 and 30 need their own text because lunarDay % 10 - 1 would be -1 for them,
		// out of DIGITS.
		if (lunarDay == 10) {
			return "初十";
		}
		if (lunarDay == 20) {
			return "二十";
		}
		if (lunarDay == 30) {
			return "三十";
		}
		// Example for day 23: DAY_TENS[2] is 廿 and DIGITS[2] is 三, which gives 廿三. Day 5 gives 初五
		// and day 15 gives 十五.
		return DAY_TENS[lunarDay / 10] + DIGITS[lunarDay % 10 - 1];
	}
}
