/*
 * Shows a date-range picker in a dialog and reports the chosen first and last day as formatted
 * strings. onCreateView builds a calendar spanning startOffset to endOffset days around today. It
 * preselects the stored startDate and endDate, or a default recent range, and wires both buttons
 * to onClick. Confirm reads the selection, enforces an optional maximum span, formats both ends
 * and calls ConfirmListener. show and dismiss keep the public showing flag in step.
 */
package com.yw.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.yw.acsh2.R;
import com.squareup.timessquare.CalendarPickerView;
import com.yw.calendarlibrary.CustomDayView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import app.common.TimeUtils;

/**
 * 日期选择对话框
 */

public class CalendarDialog extends DialogFragment implements View.OnClickListener {
    CalendarPickerView calendarView;
    Activity activity;
    //截止日期的偏移量
    int endOffset = 1;
    //起始日期的偏移量
    int startOffset = -90;
    //日期间隔的上限，为0时不限制
    long maxRangeMillis;
    @SuppressLint({"NewApi", "ValidFragment"})
    public CalendarDialog() {

    }

    /**
     * True between show and dismiss, letting callers see whether this instance is already on
     * screen.
     */
    public boolean showing;
    ConfirmListener confirmListener;
    /**
     * Hold the last confirmed range, so reopening the same instance preselects it; an empty
     * startDate makes onCreateView fall back to a default range.
     */
    String startDate, endDate;

    public void setOnConfirmClickListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    public interface ConfirmListener {
        /**
         * 确认按钮的点击事件
         *
         * @param startDate 起始日期
         * @param endDate   截止日期
         */
        void onConfirm(String startDate, String endDate);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        showing = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_confirm:
                if (confirmListener != null) {
                    // The first and last selected dates are taken as the range ends; with a single
                    // day selected both are the same date.
                    Date startDate = calendarView.getSelectedDates().get(0);
                    Date endDate = calendarView.getSelectedDates().get(calendarView.getSelectedDates().size() - 1);
                    long diff = TimeUtils.getDifference(endDate, startDate);
                    // A limit of 0 skips the check, and a span equal to the limit is rejected too.
                    // The early return leaves the dialog open so the user can pick again.
                    if (maxRangeMillis != 0 && diff >= maxRangeMillis) {
                        Toast.makeText(activity, R.string.waring_time5, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        this.startDate = TimeUtils.formatDate(startDate);
                        this.endDate = TimeUtils.formatDate(endDate);
                        confirmListener.onConfirm(this.startDate, this.endDate);
                    }
                }
                // Reached after a successful confirm or when no listener is set, closing the
                // dialog in both cases.
                dismiss();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_calendar, container, false);
        activity = getActivity();
        calendarView = v.findViewById(R.id.calendar);
        //更改单个日期的显示样式
        calendarView.setCustomDayView(new CustomDayView());

        Calendar.getInstance();
        final ArrayList<Date> preSelected = new ArrayList<>();
        // With no remembered range, preselect from the date at offset -3 through today.
        if (TextUtils.isEmpty(startDate)) {
            startDate = TimeUtils.getOffsetDateString("", -3);
            endDate = TimeUtils.today();
        }
        preSelected.add(TimeUtils.parseDate(startDate));
        // The end is added only when it differs from the start, so a one-day range preselects a
        // single date.
        if ((!TextUtils.isEmpty(endDate)) && (!startDate.equals(endDate))) {
            preSelected.add(TimeUtils.parseDate(endDate));
        }

        calendarView.setDecorators(Collections.emptyList());
        // The selectable window runs from startOffset (-90) days to the date at endOffset (1);
        // RANGE mode lets the user pick a start and an end.
        calendarView.init(TimeUtils.parseDate(TimeUtils.getOffsetDateString("", startOffset)), TimeUtils.getOffsetDate("", endOffset)).inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(preSelected);
        Button cancelbt = v.findViewById(R.id.btn_cancel);
        Button confirmbt = v.findViewById(R.id.btn_confirm);
        cancelbt.setOnClickListener(this);
        confirmbt.setOnClickListener(this);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            Window window = dialog.getWindow();
            // Width is 90% of the screen, e.g. 1080 px gives 972 px; height wraps the content.
            window.setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        showing = true;
    }
}
