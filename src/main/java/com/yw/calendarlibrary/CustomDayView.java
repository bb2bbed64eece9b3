package com.yw.calendarlibrary;

import android.view.LayoutInflater;
import android.widget.TextView;

import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.DayViewAdapter;
import com.yw.acsh2.R;

/**
 * The app's day cell for TimesSquare's CalendarPickerView: the day number in the app's size, its
 * colour following the cell's state (selected, today, outside the month, not selectable).
 */
public class CustomDayView implements DayViewAdapter {

    @Override
    public void makeCellView(CalendarCellView parent) {
        // Inflated without attaching so the layout's parameters are used; the cell then writes
        // each day number into this view.
        TextView day = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_day_view, parent, false);
        parent.addView(day);
        parent.setDayOfMonthTextView(day);
    }
}
