/*
 * Lets the user pick a date range and a report kind for one device, asks the web service for
 * either a mileage report or a stop report, and opens ReportView with the reply. The two tab rows
 * set isParkingMode. The date buttons open CalendarView and write the chosen dates back through
 * onActivityResult. The search button checks the range and sends the matching request. The mode
 * constants double as request ids so onResult can tell which call answered, and this activity
 * registers itself as the listener of each WebServiceClient it creates.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.yw.acsh2.R;

import java.util.HashMap;

import dao.ConnectionClient;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.TimeUtils;
import app.common.WebServiceClient;

import widget.ToastUtils;

/**
 * 轨迹统计
 */
public class Report extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener {

	private Activity activity;
	
	/**
	 * Taken from the DeviceID extra, or from the SelectDeviceID preference when the extra is
	 * absent; both requests and the ReportView intent carry it.
	 */
	private int deviceId;

	private TextView tvMileageCount, tvParking;
	private View vMileageCount, vParking;

	/**
	 * Passed as the request id of each WebServiceClient and matched again in onResult, so the two
	 * values must stay distinct.
	 */
	private final int mileageMode = 0, stopMode = 1;
	/**
	 * Starts false, so a search made before any tab tap asks for the mileage report.
	 */
	private boolean isParkingMode; 
	private Button btnStart, btnEnd;
	private String startDate, endDate;
	/**
	 * Request codes for the two CalendarView launches; onActivityResult uses them to decide which
	 * date the returned value replaces.
	 */
	private final int startDateRequest = 0, endDateRequest = 1;

	/**
	 * Sends GetReport with credentials from AppPreferences and the dates widened to whole days at
	 * minute precision, from 00:00 on startDate to 23:59 on endDate; the reply comes back to
	 * onResult with requestId mileageMode.
	 */
	private void requestMileageReport() {
		WebServiceClient webService = new WebServiceClient(activity, mileageMode, false, "GetReport");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		map.put("deviceId", deviceId);
		map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		map.put("StartDates", startDate + " 00:00");
		map.put("EndDates", endDate + " 23:59");
		String timeZone = TimeUtils.getTimeZoneGmt();
		// Strips the GMT prefix to leave the offset: GMT+08:00 becomes 08:00 with no plus sign,
		// while GMT-05:00 becomes -05:00 with its minus kept.
		String gmtOffset = timeZone.contains("+") ? timeZone.replace("GMT+", "") : timeZone.replace("GMT", "");
		map.put("GMT", gmtOffset);
		webService.addListener(this);
		webService.execute(map);
	}

	/**
	 * Same request shape as the mileage one, but it calls GetStopReport and bounds the days to the
	 * second, 00:00:00 through 23:59:59.
	 */
	private void requestStopReport() {
		WebServiceClient webService = new WebServiceClient(activity, stopMode, false, "GetStopReport");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		map.put("deviceId", deviceId);
		map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		map.put("StartDates", startDate + " 00:00:00");
		map.put("EndDates", endDate + " 23:59:59");
		String timeZone = TimeUtils.getTimeZoneGmt();
		String gmtOffset = timeZone.contains("+") ? timeZone.replace("GMT+", "") : timeZone.replace("GMT", "");
		map.put("GMT", gmtOffset);
		webService.addListener(this);
		webService.execute(map);
	}
	
	private void applyTitleStyle() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}

	/**
	 * Both modes open the same ReportView; the "TF" extra tells it which list layout to use. Code
	 * 1 means data, code 2 means no history, anything else is a failure. A reply without "Code"
	 * is told as a failure too.
	 */
	@Override
	public void onResult(String methodName, int requestId, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (requestId == mileageMode) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					Intent intent = new Intent(activity, ReportView.class);
					intent.putExtra("DeviceID", deviceId);
					intent.putExtra("reports", json);
					// Passes the mode of the request that answered, so switching tabs while waiting
					// does not change how the rows are shown.
					intent.putExtra("TF", false);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else if (code == 2) {
					ToastUtils.makeText(R.string.NoHistoryData).show();
				} else {
					ToastUtils.makeText(R.string.get_device_info_fail).show();
				}
			} else if (requestId == stopMode) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					Intent intent = new Intent(activity, ReportView.class);
					intent.putExtra("DeviceID", deviceId);
					intent.putExtra("reports", json);
					intent.putExtra("TF", true);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else if (code == 2) {
					ToastUtils.makeText(R.string.NoHistoryData).show();
				} else {
					ToastUtils.makeText(R.string.get_device_info_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtils.makeText(R.string.get_device_info_fail).show();
		}
	}	

	/**
	 * Only a RESULT_OK return updates a date. A cancelled picker keeps both the stored date and
	 * the button text, and the stored string is what the next search sends.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case startDateRequest:
			if(resultCode == RESULT_OK){
				startDate = data.getStringExtra("Date");
				btnStart.setText(startDate);
			}
			break;

		case endDateRequest:
			if(resultCode == RESULT_OK){
				endDate = data.getStringExtra("Date");
				btnEnd.setText(endDate);
			}
			break;
			
		default:
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			break;
			
		case R.id.btn_search:
			// When the range check fails nothing is sent, and the user only sees a toast asking
			// for a proper time.
			if (TimeUtils.isValidDateRange(startDate, endDate)) {
				if (isParkingMode) {
					requestStopReport();
				} else {
					requestMileageReport();
				}
			} else {
				ToastUtils.makeText(R.string.select_right_time).show();
			}
			break;
			
		case R.id.btn_start:
			Intent startIntent = new Intent(activity, CalendarView.class);
			startIntent.putExtra("limit", -2);
			startActivityForResult(startIntent, startDateRequest);
			break;
			
		case R.id.btn_end:
			Intent endIntent = new Intent(activity, CalendarView.class);
			endIntent.putExtra("limit", -2);
			startActivityForResult(endIntent, endDateRequest);
			break;
			
		// The two tab rows swap highlight colours and set the flag read by the search button;
		// tapping a tab sends no request by itself.
		case R.id.rl_mileage_count:
			tvMileageCount.setTextColor(getResources().getColor(R.color.blue_light));
			vMileageCount.setBackgroundColor(getResources().getColor(R.color.blue_light));
			tvParking.setTextColor(getResources().getColor(R.color.black_t));
			vParking.setBackgroundColor(getResources().getColor(R.color.grey_t));
			isParkingMode = false;
			break;
			
		case R.id.rl_parking:
			tvMileageCount.setTextColor(getResources().getColor(R.color.black_t));
			vMileageCount.setBackgroundColor(getResources().getColor(R.color.grey_t));
			tvParking.setTextColor(getResources().getColor(R.color.blue_light));
			vParking.setBackgroundColor(getResources().getColor(R.color.blue_light));
			isParkingMode = true;
			break;

		default:
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		App.getInstance().addActivity(this);
		activity = this;
		deviceId = getIntent().getIntExtra("DeviceID", -1);

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		
		findViewById(R.id.rl_mileage_count).setOnClickListener(this);
		findViewById(R.id.rl_parking).setOnClickListener(this);
		findViewById(R.id.btn_start).setOnClickListener(this);
		findViewById(R.id.btn_end).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		
		tvMileageCount = (TextView) findViewById(R.id.tv_mileage_count);
		tvParking = (TextView) findViewById(R.id.tv_parking);
		vMileageCount = findViewById(R.id.v_mileage_count);
		vParking = findViewById(R.id.v_parking);
		btnStart = (Button) findViewById(R.id.btn_start);
		btnEnd = (Button) findViewById(R.id.btn_end);
		
		// The buttons and the stored dates start from the same offset date, so the first search
		// covers a single day unless the user picks other dates.
		btnStart.setText(TimeUtils.getOffsetDateString("", -2));
		btnEnd.setText(TimeUtils.getOffsetDateString("", -2));

		startDate = TimeUtils.getOffsetDateString("", -2);
		endDate = TimeUtils.getOffsetDateString("", -2);

		// -1 is the default given above when the intent has no DeviceID.
		if (deviceId == -1) {
			deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
		}

		applyTitleStyle();
		// Reads the device by the id after the fallback above, so it never receives -1 from the
		// extra.
		new ConnectionClient().getDevice(deviceId);
	}
	
    /**
     * On key down, back leaves with the same slide animation as the title bar's left button
     * instead of the default back handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	protected void onResume() {
		super.onResume();
	}
	
}
