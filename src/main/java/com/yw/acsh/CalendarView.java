/*
 * Shows a month calendar and returns the tapped day to the calling activity as the "Date" extra
 * with RESULT_OK. onCreate reads an optional "limit" extra to cap the selectable range, wires the
 * month buttons and the today label to the KCalendar, and keeps the month header in step through
 * the date-changed listener. A tap on a day that spills over from a neighbouring month only turns
 * the page. A tap inside the shown month marks the day, stores it and finishes. onResult reads a
 * device position reply into a DeviceLocation.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.yw.acsh2.R;
import com.yw.calendar.KCalendar;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import model.DeviceLocation;

import app.common.AppPreferences;
import app.common.WebServiceClient;

import widget.ToastUtils;

/**
 * 日历界面
 */
public class CalendarView extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener {
	/**
	 * 0 means no maximum day is set on the calendar.
	 */
	private final int defaultLimit = 0;

	String selectedDate = null;
	private KCalendar calendar;
	private Activity activity;
	private DeviceLocation deviceInfo;

	private void applyTitleTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}

	@Override
	public void onResult(String method, int requestId, String result) {
		// For request 0, Code 1 fills deviceInfo, Code 4 is passed over silently, and any other
		// code shows the server's Message. A reply that is not JSON is only logged.
		try {
			JSONObject response = new JSONObject(result);
			if (requestId == 0) {
				int code = response.getInt("Code");
				if (code == 1) {

					deviceInfo = new DeviceLocation();
					// The device id comes from the stored selection, not from the reply.
					deviceInfo.setDeviceId(AppPreferences.getInstance().getInt("SelectDeviceID")); // 终端ID
					deviceInfo.setDeviceName(response.getString("DeviceName")); // 终端名称
					deviceInfo.setDeviceUtcDate(response.getString("DeviceUtcDate"));
					deviceInfo.setLatitude(response.getDouble("Latitude"));
					deviceInfo.setLongitude(response.getDouble("Longitude"));
					deviceInfo.setCourse(response.getString("Course"));
					deviceInfo.setSpeed(response.getString("Speed"));
					deviceInfo.setCarNowStatus(response.getString("CarNowStatus"));
					deviceInfo.setCarStopTime(response.getString("CarStopTime"));
				} else if (code != 4) {
					// 请求终端位置失败
					ToastUtils.makeText(response.getString("Message")).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);

		App.getInstance().addActivity(this);
		activity = this;

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);

		// The limit is a day offset from now. A value of 7 caps selection a week ahead, a negative
		// value puts the cap in the past, and 0 leaves it uncapped.
		final int limit = getIntent().getIntExtra("limit", defaultLimit);

		Calendar cal = Calendar.getInstance();
		// 在指定的日历字段中添加有符号的时间量
		cal.add(Calendar.DATE, limit);
		Date maxDate = cal.getTime();

		calendar = (KCalendar) findViewById(R.id.calendar);
		if (limit != 0) {
			calendar.setMaxDay(maxDate);
		}

		final TextView monthText = (TextView) findViewById(R.id.tv_calendar_month);
		monthText.setText(calendar.getCalendarYear() + "/" + calendar.getCalendarMonth() + "/");

		if (selectedDate != null) {
			// selectedDate is split on '/', taking the year and then the month from its first two
			// parts, and the whole string is marked.
			int year = Integer.parseInt(selectedDate.split("/")[0]);
			int month = Integer.parseInt(selectedDate.split("/")[1]);
			monthText.setText(year + "/" + month);
			calendar.showMonth(year, month);
			calendar.markDate(selectedDate, R.drawable.calendar_date_focused);
		}

		calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {
			@Override
			public void onCalendarClick(int year, int month, String date) {

				int tappedMonth = Integer.parseInt(date.split("/")[1]);

				// Differences of 1 or -11 catch neighbours across a year end. With December shown,
				// a tapped January gives 12 - 1 on the second test as 1 - 12 = -11 and turns
				// forward. With January shown, a tapped December gives 1 - 12 = -11 on the first
				// test and turns back.
				if (calendar.getCalendarMonth() - tappedMonth == 1 || calendar.getCalendarMonth() - tappedMonth == -11) {
					// 点击上月日期
					calendar.previousMonth();
				} else if (tappedMonth - calendar.getCalendarMonth() == 1 || tappedMonth - calendar.getCalendarMonth() == -11) {
					// 点击下月日期
					calendar.nextMonth();
				} else {
					// 点击当月日期
					calendar.clearMarks();
					// 标记日期
					calendar.markDate(date, R.drawable.calendar_date_focused);
					selectedDate = date;

					// The caller reads the choice from the "Date" extra of this result.
					Intent calendarIntent = new Intent();
					calendarIntent.putExtra("Date", selectedDate);
					CalendarView.this.setResult(Activity.RESULT_OK, calendarIntent);
					CalendarView.this.finish();
				}
			}
		});

		calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
			@Override
			public void onCalendarDateChanged(int year, int month) {
				monthText.setText(year + "/" + month);
			}
		});

		ImageButton preImg = (ImageButton) findViewById(R.id.btn_last_month);
		preImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.previousMonth();
			}
		});

		ImageButton nextImg = (ImageButton) findViewById(R.id.btn_next_month);
		nextImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.nextMonth();
			}
		});

		TextView nowText = (TextView) findViewById(R.id.tv_calendar_now);
		nowText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.showToday();
			}
		});
		
		applyTitleTheme();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without calling setResult, so the caller receives RESULT_CANCELED and no
		// date.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
