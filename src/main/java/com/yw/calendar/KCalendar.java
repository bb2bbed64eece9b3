/*
 * Builds the weekday row and six rows of seven TextViews once in the constructor; after that
 * fill() rewrites all 42 cells from the shown year and month, the marks and the maximum day, and
 * each method that changes one of these calls fill() again. dates keeps the CalendarDate behind
 * every cell so that cell's click handler can report it. Months passed as calendarMonth - 1 or + 1
 * are handed to CalendarDate, and year and month are read back from what it holds.
 */
package com.yw.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.acsh2.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.calendar.CalendarDate;
import app.calendar.CalendarUtil;
import app.common.TimeUtils;

/**
 * A month calendar: the weekday names over six weeks of day cells, Sunday first; the days of the
 * months before and after fill the first and last weeks. Dates are "yyyy/MM/dd". A tap on a day
 * reaches the OnCalendarClickListener, except on days after the maximum day. Marked days show
 * their drawable behind the number.
 */
public class KCalendar extends LinearLayout {

	public interface OnCalendarClickListener {
		void onCalendarClick(int year, int month, String date);
	}

	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(int year, int month);
	}

	private static final int[] WEEK_NAMES = { R.string.Sun, R.string.Mon, R.string.Tue, R.string.Wed,
			R.string.Thr, R.string.Fri, R.string.Sat };

	/**
	 * Row-major: cell index is week * 7 + day, e.g. Monday of the second week is 8.
	 */
	private final TextView[] cells = new TextView[42];
	private final CalendarDate[] dates = new CalendarDate[42];
	/**
	 * Keys must be the zero-padded "yyyy/MM/dd" text that text() builds, or they never match a
	 * cell.
	 */
	private final Map<String, Integer> marks = new HashMap<String, Integer>();
	private int calendarYear = CalendarUtil.currentYear();
	private int calendarMonth = CalendarUtil.currentMonth();
	private String maxDay;
	private OnCalendarClickListener clickListener;
	private OnCalendarDateChangedListener dateChangedListener;

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout header = addRow();
		for (int name : WEEK_NAMES) {
			header.addView(newCell(getResources().getString(name)), cellParams());
		}
		for (int week = 0; week < 6; week++) {
			LinearLayout row = addRow();
			for (int day = 0; day < 7; day++) {
				// A final copy, so each click handler keeps its own cell index.
				final int index = week * 7 + day;
				cells[index] = newCell("");
				cells[index].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CalendarDate date = dates[index];
						// Cells after the maximum day are disabled, so their taps are ignored
						// here.
						if (clickListener != null && v.isEnabled()) {
							clickListener.onCalendarClick(date.year, date.month, text(date));
						}
					}
				});
				row.addView(cells[index], cellParams());
			}
		}
		fill();
	}

	private LinearLayout addRow() {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	private TextView newCell(String text) {
		TextView cell = new TextView(getContext());
		cell.setGravity(Gravity.CENTER);
		cell.setText(text);
		return cell;
	}

	private LayoutParams cellParams() {
		// 44 dp high; width 0 with weight 1 makes the seven cells share the row equally.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
		return new LayoutParams(0, height, 1);
	}

	private static String text(CalendarDate date) {
		return TimeUtils.formatDate(date.year, date.month, date.day);
	}

	/** Lays the shown month's days, marks and the maximum day into the cells. */
	private void fill() {
		// first is the number of leading cells taken by the previous month.
		int first = CalendarUtil.firstWeekday(calendarYear, calendarMonth);
		int days = CalendarUtil.daysInMonth(calendarYear, calendarMonth);
		int daysBefore = CalendarUtil.daysInMonth(calendarYear, calendarMonth - 1);
		for (int i = 0; i < cells.length; i++) {
			CalendarDate date;
			if (i < first) {
				// With first = 3 and a previous month of 30 days, cells 0 to 2 show 28, 29 and 30.
				date = new CalendarDate(calendarYear, calendarMonth - 1, daysBefore - first + 1 + i);
			} else if (i < first + days) {
				date = new CalendarDate(calendarYear, calendarMonth, i - first + 1);
			} else {
				// Trailing cells count on from 1 in the following month.
				date = new CalendarDate(calendarYear, calendarMonth + 1, i - first - days + 1);
			}
			dates[i] = date;
			String text = text(date);
			// Comparing the strings works because zero-padded year/month/day text sorts in date
			// order; a null maxDay enables every cell.
			boolean enabled = maxDay == null || text.compareTo(maxDay) <= 0;
			boolean today = CalendarUtil.monthOffset(date) == 0 && date.day == CalendarUtil.currentDay();
			// Grey wins over the today highlight, and days of the neighbouring months are always
			// grey.
			int color = !enabled || date.month != calendarMonth ? R.color.grey : today ? R.color.blue_light : R.color.black_t;
			TextView cell = cells[i];
			cell.setText(String.valueOf(date.day));
			cell.setEnabled(enabled);
			cell.setTextColor(getResources().getColor(color));
			// Resource 0 clears any background left from an earlier mark.
			cell.setBackgroundResource(marks.containsKey(text) ? marks.get(text) : 0);
		}
	}

	/** Days after this one cannot be picked. */
	public void setMaxDay(Date date) {
		// Kept as day text, so the time of day in date plays no part in the comparison.
		maxDay = TimeUtils.formatDate(date);
		fill();
	}

	public int getCalendarYear() {
		return calendarYear;
	}

	public int getCalendarMonth() {
		return calendarMonth;
	}

	/** Shows the month (1 to 12) and tells the OnCalendarDateChangedListener. */
	public void showMonth(int year, int month) {
		calendarYear = year;
		calendarMonth = month;
		fill();
		// The listener hears of the change only after the cells are redrawn.
		if (dateChangedListener != null) {
			dateChangedListener.onCalendarDateChanged(year, month);
		}
	}

	public void previousMonth() {
		// Day 1 only carries the month across the year boundary.
		CalendarDate date = new CalendarDate(calendarYear, calendarMonth - 1, 1);
		showMonth(date.year, date.month);
	}

	public void nextMonth() {
		CalendarDate date = new CalendarDate(calendarYear, calendarMonth + 1, 1);
		showMonth(date.year, date.month);
	}

	public void showToday() {
		showMonth(CalendarUtil.currentYear(), CalendarUtil.currentMonth());
	}

	/** Shows the drawable behind the day "yyyy/MM/dd" while it is in view. */
	public void markDate(String date, int drawableRes) {
		marks.put(date, drawableRes);
		fill();
	}

	/**
	 * Removes every mark and redraws, so the shown month loses all its backgrounds at once.
	 */
	public void clearMarks() {
		marks.clear();
		fill();
	}

	public void setOnCalendarClickListener(OnCalendarClickListener listener) {
		clickListener = listener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
		dateChangedListener = listener;
	}
}
