/*
 * Shows the report JSON handed over by Report as a list, choosing one of two adapters from the TF
 * extra: mileage rows when it is false, stop rows when it is true. The intent's reports string is
 * parsed once in onCreate into the shared reports array. Both adapters read rows by position
 * straight from that array, so their counts equal its length. Each adapter reuses row views
 * through a holder stored in the view tag.
 */
package com.yw.acsh;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.acsh2.R;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.WebServiceClient;

public class ReportView extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener{

	/**
	 * Starts false, and that value is also the fallback used when TF is absent.
	 */
	private boolean isParkingMode;
	private ListView listView;
	private TextView tvTitle;
	private MileageCountAdapter mileageAdapter;
	private ParkingAdapter parkingAdapter;
	JSONArray reports = new JSONArray();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	@Override
	public void onResult(String methodName, int requestId, String json) {
		
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			break;

		default:
			break;
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report_view);

		findViewById(R.id.btn_left).setOnClickListener(this);
		isParkingMode = getIntent().getBooleanExtra("TF", isParkingMode);
		try {
			
			// If the JSON fails to parse or lacks the array, reports stays empty and the list
			// shows no rows.
			reports = new JSONObject(getIntent().getStringExtra("reports")).getJSONArray("reports");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		listView = (ListView) findViewById(R.id.listView);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		mileageAdapter = new MileageCountAdapter(this);
		parkingAdapter = new ParkingAdapter(this);
		
		if (isParkingMode) {
			tvTitle.setText(R.string.parking);
			listView.setAdapter(parkingAdapter);
		} else {
			tvTitle.setText(R.string.mileage_count);
			listView.setAdapter(mileageAdapter);
		}
		
		// A zero cache colour hint stops the list from painting a solid colour behind rows while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


	/**
	 * getItem returns the position itself rather than the JSON row, and getView looks the row up
	 * in reports by that position.
	 */
	private class MileageCountAdapter extends BaseAdapter {
		private Context context;

		public MileageCountAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return reports.length();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MileageHolder info;
			// A fresh row is inflated and its TextViews are cached in a MileageHolder only when no
			// recycled view is given; a recycled view brings its holder back through getTag.
			if (convertView == null) {
				info = new MileageHolder();
				view = LayoutInflater.from(context).inflate(R.layout.mileage_count_item, parent, false);
				info.nameView = (TextView) view.findViewById(R.id.tv_name);
				info.mileageView = (TextView) view.findViewById(R.id.tv_mileage);
				info.warnCountView = (TextView) view.findViewById(R.id.tv_warn_count);
				info.stopCountView = (TextView) view.findViewById(R.id.tv_stop_count);
				info.speedLimitCountView = (TextView) view.findViewById(R.id.tv_speed_limit_count);
				info.timeView = (TextView) view.findViewById(R.id.tv_time);
				view.setTag(info);
			} else {
				view = convertView;
				info = (MileageHolder) convertView.getTag();
			}

			try {
				JSONObject obj = reports.getJSONObject(position);
				info.nameView.setText(obj.getString("name"));
				// An empty distance shows 0.0 km; any other value is shown as received with km
				// appended, so 12.5 becomes 12.5 km.
				if (!TextUtils.isEmpty(obj.getString("distance"))) {
					info.mileageView.setText(obj.getString("distance") + " km");
				} else {
					info.mileageView.setText("0.0 km");
				}
				info.warnCountView.setText(obj.getString("warnCount"));
				info.stopCountView.setText(obj.getString("stopCount"));
				info.speedLimitCountView.setText(obj.getString("speedLimitCount"));
				info.timeView.setText(obj.getString("createDate"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	class MileageHolder {
		TextView nameView;
		TextView mileageView;

		TextView warnCountView;
		TextView stopCountView;
		TextView speedLimitCountView;
		TextView timeView;
	}

	private class ParkingAdapter extends BaseAdapter {
		private Context context;

		public ParkingAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return reports.length();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ParkingHolder info;
			if (convertView == null) {
				info = new ParkingHolder();
				view = LayoutInflater.from(context).inflate(R.layout.parking_item, parent, false);
				info.startTimeView = (TextView) view.findViewById(R.id.tv_startTime);
				info.endTimeView = (TextView) view.findViewById(R.id.tv_endTime);
				info.parkingTimeView = (TextView) view.findViewById(R.id.tv_parkingTime);
				info.addressView = (TextView) view.findViewById(R.id.tv_address);

				view.setTag(info);
			} else {
				view = convertView;
				info = (ParkingHolder) convertView.getTag();
			}

			try {
				
				JSONObject obj = reports.getJSONObject(position);
				info.startTimeView.setText(obj.getString("startTime"));
				info.endTimeView.setText(obj.getString("endTime"));
				// Splits the stop length in minutes into days, hours and minutes: 1505 gives 1
				// day, 1 hour and 5 minutes, while 45 gives only the minutes part.
				int allMinute = Integer.parseInt(obj.getString("timediffMinute")); 
				int day = allMinute/(24 * 60);
				int hour = (allMinute- day*24*60)/60;
				int minute = allMinute - day * 24 * 60 - hour*60;
				String d =  day > 0 ? day + getResources().getString(R.string.day) : "";
				// Hours appear whenever there are days, so 1440 minutes reads as 1 day, 0 hours
				// and 0 minutes; minutes are always shown, even when they are zero.
				String h = hour > 0 ||day > 0 ? hour + getResources().getString(R.string.hours) : "";
				String t =  d + h + minute + getResources().getString(R.string.minute);
				info.parkingTimeView.setText(t);
				
				// With an empty address, the row falls back to the raw longitude and latitude
				// strings with their labels.
				if(obj.getString("address").length() > 0){
					info.addressView.setText(obj.getString("address"));
				} else {
					info.addressView.setText(getResources().getString(R.string.longitude)+":" +obj.getString("longitude") + "  "
												 + getResources().getString(R.string.latitude)+":"+ obj.getString("latitude"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	class ParkingHolder {
		TextView startTimeView;
		TextView endTimeView;
		TextView parkingTimeView;
		TextView addressView;
	}

}
