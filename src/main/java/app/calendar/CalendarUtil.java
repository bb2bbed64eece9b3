/*
 * Static month arithmetic for the calendar: days in a month, the weekday of a month's first day,
 * and how many months a date lies from the current one. Each current date part is read from a
 * fresh Calendar in the default time zone.
 */
package app.calendar;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {

	// 该月1日的日期，解析失败返回 null
	@SuppressLint("SimpleDateFormat")
	public static Date toDate(int year, int month) {
		// The month is zero-padded to match the MM pattern, e.g. (2024, 3) gives "2024/03/01".
		String dateStr = year + "/" + (month > 9 ? month : "0" + month) + "/01";
		Date d = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		try {
			d = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			System.out.println(e.getMessage());
		}
		return d;
	}

	/**
	 * 某月的天数，月份越界时顺延到相邻年份
	 */
	public static int daysInMonth(int year, int month) {
		if (month > 12) {
			month = 1;
			year++;
		} else if (month < 1) {
			month = 12;
			year--;
		}
		int[] arr = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		int days = 0;
		// Gregorian leap rule: 2024 and 2000 are leap years, 1900 is not.
		if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
			arr[1] = 29; 
		}
		try {
			days = arr[month - 1];
		} catch (Exception e) {
			e.getStackTrace();
		}

		return days;
	}

	/**
	 * 该月1日是星期几（0 为星期日）
	 */
	public static int firstWeekday(int year, int month) {
		int num = 0;
		Calendar c = Calendar.getInstance();
		c.setTime(toDate(year, month));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives 0 for Sunday through 6 for
		// Saturday, matching CalendarDate's week switch.
		num = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (num < 0) {
			num = 0;
		}
		return num;
	}

	public static int monthOffset(CalendarDate cell) {
		// Counting months as year*12+month lets the difference span years: choosing 2025/1 while
		// now is 2024/11 gives 24301-24299 = 2.
		int currentMonthTotal = currentYear() * 12 + currentMonth();
		int chooseMonthTotal = cell.year * 12 + cell.month;
		return chooseMonthTotal - currentMonthTotal;
	}

	public static int currentDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public static int currentMonth() {
		// Calendar.MONTH is zero-based; adding 1 gives 1..12.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int currentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

}
