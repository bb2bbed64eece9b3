package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yw.acsh2.R;
import com.yw.calendar.KCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.calendar.CalendarUtil;
import app.common.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

    /** The first cell showing this day number, searched from the top of the grid. */
    private static TextView cell(KCalendar calendar, String day, boolean fromEnd) {
        // Child 0 of the calendar is not a week row, so cell index i sits in row 1 + i / 7, column
        // i % 7; index 41 is row 6, column 6. With fromEnd the search starts at the last cell, so
        // the next month's "1" in the last week is found before the shown month's.
        for (int i = 0; i < 42; i++) {
            int index = fromEnd ? 41 - i : i;
            TextView cell = (TextView) ((ViewGroup) calendar.getChildAt(1 + index / 7)).getChildAt(index % 7);
            if (cell.getText().toString().equals(day)) {
                return cell;
            }
        }
        // No cell with this text fails the test, naming the day.
        throw new AssertionError(day);
    }

    /**
     * A day of the next month pages the calendar; a day of the shown month comes back as
     * "yyyy/MM/dd", the form HistoryTrack and Report read.
     */
    @Test
    public void nextMonthDayPagesAndPickedDayIsReturnedAsPaddedDate() {
        CalendarView activity = Robolectric.buildActivity(CalendarView.class).setup().get();
        KCalendar calendar = activity.findViewById(R.id.calendar);
        cell(calendar, "1", true).performClick(); // a day of the next month, in the last week
        assertFalse(activity.isFinishing());
        // December wraps: 12 % 12 + 1 = 1.
        assertEquals(CalendarUtil.currentMonth() % 12 + 1, calendar.getCalendarMonth());
        // Two steps back from the next month land on the month before the current one; the header
        // shows it unpadded.
        activity.findViewById(R.id.btn_last_month).performClick();
        activity.findViewById(R.id.btn_last_month).performClick();
        int year = calendar.getCalendarYear(), month = calendar.getCalendarMonth();
        assertEquals(year + "/" + month, ((TextView) activity.findViewById(R.id.tv_calendar_month)).getText().toString());

        // Searched from the top, so the 5 found is the shown month's and not a trailing day of the
        // next month.
        cell(calendar, "5", false).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(TimeUtils.formatDate(year, month, 5), result.getStringExtra("Date"));
    }

    /** With Report's limit of two days back, today does not answer. */
    @Test
    public void daysAfterTheLimitAreRefused() {
        CalendarView activity = Robolectric.buildActivity(CalendarView.class,
                new Intent().putExtra("limit", -2)).setup().get();
        KCalendar calendar = activity.findViewById(R.id.calendar);
        // Today's cell is its first-weekday column plus the day minus one: a month starting in
        // column 3 puts the 10th at index 12, which is row 2, column 5.
        int todayIndex = CalendarUtil.firstWeekday(CalendarUtil.currentYear(), CalendarUtil.currentMonth())
                + CalendarUtil.currentDay() - 1;
        TextView today = (TextView) ((ViewGroup) calendar.getChildAt(1 + todayIndex / 7)).getChildAt(todayIndex % 7);
        assertFalse(today.isEnabled());
        today.performClick();
        assertFalse(activity.isFinishing());
    }
}
