/*
 * Holds one calendar day as public year, month, day and weekday fields. The three-argument
 * constructor moves an out-of-range month into the neighbouring year, and the no-argument one
 * reads today's date from CalendarUtil. GetStr builds a label from TimeUtils.formatDate plus a
 * localized weekday name chosen by week. No constructor sets week, so it stays 0 (Sunday) until
 * setWeek is called.
 */
package app.calendar;

import com.yw.acsh.App;
import com.yw.acsh2.R;

import java.io.Serializable;

import app.common.TimeUtils;

public class CalendarDate implements Serializable{

	private static final long serialVersionUID = 1L;

	public CalendarDate(int year, int month, int day) {
		// Any month above 12 becomes January of the next year and any below 1 becomes December of
		// the previous one, so 14 also gives month 1. The day is never checked.
		if (month > 12) {
			month = 1;
			year++;
		} else if (month < 1) {
			month = 12;
			year--;
		}
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	public String GetStr() {
		String weekday = "";
		// A week outside 0..6 leaves weekday empty, so the label then ends in a bare space.
		switch (week) {
		case 0:
			weekday = App.getInstance().getContext().getResources().getString(R.string.Sun);
			break;
		case 1:
			weekday = App.getInstance().getContext().getResources().getString(R.string.Mon);
			break;
		case 2:
			weekday = App.getInstance().getContext().getResources().getString(R.string.Tue);
			break;
		case 3:
			weekday = App.getInstance().getContext().getResources().getString(R.string.Wed);
			break;
		case 4:
			weekday = App.getInstance().getContext().getResources().getString(R.string.Thr);
			break;
		case 5:
			weekday = App.getInstance().getContext().getResources().getString(R.string.Fri);
			break;
		case 6:
			weekday = App.getInstance().getContext().getResources().getString(R.string.Sat);			
			break;
		}
		return TimeUtils.formatDate(year, month, day)+" "+weekday;
	}


	public CalendarDate() {
		year = CalendarUtil.currentYear();
		month = CalendarUtil.currentMonth();
		day = CalendarUtil.currentDay();
	}

	/**
	 * Copies c's year and month only; week is not carried over, so the new object's week is 0.
	 */
	public static CalendarDate modifiDayForObject(CalendarDate c, int day_) {
		return new CalendarDate(c.year, c.month, day_);
	}

	public int year;
	public int month;
	public int day;
	public int week;

	public int getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public int getWeek() {
		return week;
	}

	public int getYear() {
		return year;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public void setYear(int year) {
		this.year = year;
	}

	/**
	 * No zero padding is added, e.g. 2020/3/5.
	 */
	public String toString() {
		return year + "/" + month + "/" + day;
	}

}
