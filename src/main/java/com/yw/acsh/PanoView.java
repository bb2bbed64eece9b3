/*
 * Tracks one device's latest position on a map next to a street-level panorama of that spot. The
 * device comes from an intent extra or from the saved selection. The panorama first opens at the
 * lat/lng extras, and then RefreshTimer polls the GetLocation service every 15 seconds while the
 * activity is resumed. A reply is drawn only if it differs from the last drawn location in
 * coordinates, course or movement status. When drawn, it is saved, shown as a direction marker and
 * used to reload the panorama facing the course. Panorama load errors post to a handler that shows
 * the no-panorama label.
 */
package com.yw.acsh;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.yw.acsh2.R;
import com.yw.maputils.YWMap;

import java.util.HashMap;
import java.util.Locale;

import db.LastLocationQuery;

import org.json.JSONException;
import org.json.JSONObject;

import model.DeviceLocation;

import app.common.AppPreferences;
import app.common.WebServiceClient;

public class PanoView extends BaseFragmentActivity implements View.OnClickListener, WebServiceClient.ResultListener {

	private PanoramaView panoramaView;
	YWMap map;
	private TextView noPanoramaText;
	private int deviceId;
	private Activity activity;
	/**
	 * currentLocation is the latest parsed reply. lastLocation is the one last drawn, is null
	 * until the first successful reply, and is compared against to skip redraws.
	 */
	private DeviceLocation currentLocation, lastLocation;
	/**
	 * Created in onCreate and first run from onResume.
	 */
	private RefreshTimer refreshTimer;

	private final int locationRequest = 0;

	/**
	 * Bound to the looper of the thread that builds the activity, so the label is changed on that
	 * thread and not inside the panorama listener.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Every message shows the label; its content is ignored.
				noPanoramaText.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private PanoramaViewListener mPanoramaViewListener = new PanoramaViewListener() {
		@Override
		public void onDescriptionLoadEnd(String description) {
		};

		@Override
		public void onLoadPanoramaBegin() {
		};

		@Override
		public void onLoadPanoramaError(String error) {
			// An empty message is enough, because the handler only needs the signal.
			Message msg = new Message();
			messageHandler.sendMessage(msg);
		};

		@Override
		public void onLoadPanoramaEnd(String imgPath) {

		};

		@Override
		public void onMessage(String msgName, int msgType) {
		};

		@Override
		public void onCustomMarkerClick(String id) {
		};

		@Override
		public void onMoveStart() {
		};

		@Override
		public void onMoveEnd() {

		}
	};

	/**
	 * 请求设备位置信息
	 */
	private void requestLocation() {
		WebServiceClient client = new WebServiceClient(activity, locationRequest, false, "GetLocation");
		// 请求参数
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		param.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		param.put("deviceId", deviceId);
		param.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		param.put("mapType", AppPreferences.getInstance().getString("MapType"));
		// Sends the full locale string, e.g. "en_US", not a boolean as the address request in the
		// message map does.
		param.put("language", Locale.getDefault().toString());

		client.addListener(this);
		client.execute(param);
	}

	/**
	 * 获取关键点标记图标
	 * 
	 * @param status
	 * @param course
	 * @return
	 */
	private int getMarkerIcon(String status, String course) {
		// "Move" selects the moving icons, "Stop" the static ones, and any other status the
		// offline ones. Within each set, one of eight English compass names picks the direction. A
		// course outside those names falls through to R.drawable.point. For example, ("Stop",
		// "southeast") gives m_static_se, while ("Move", "east") gives point.
		if (status.equals("Move")) {
			if (course.equals("due north")) {
				return R.drawable.m_sport_n;
			} else if (course.equals("northeast")) {
				return R.drawable.m_sport_ne;
			} else if (course.equals("due east")) {
				return R.drawable.m_sport_e;
			} else if (course.equals("southeast")) {
				return R.drawable.m_sport_se;
			} else if (course.equals("due south")) {
				return R.drawable.m_sport_s;
			} else if (course.equals("southwest")) {
				return R.drawable.m_sport_sw;
			} else if (course.equals("due west")) {
				return R.drawable.m_sport_w;
			} else if (course.equals("northwest")) {
				return R.drawable.m_sport_nw;
			}
		} else if (status.equals("Stop")) {
			if (course.equals("due north")) {
				return R.drawable.m_static_n;
			} else if (course.equals("northeast")) {
				return R.drawable.m_static_ne;
			} else if (course.equals("due east")) {
				return R.drawable.m_static_e;
			} else if (course.equals("southeast")) {
				return R.drawable.m_static_se;
			} else if (course.equals("due south")) {
				return R.drawable.m_static_s;
			} else if (course.equals("southwest")) {
				return R.drawable.m_static_sw;
			} else if (course.equals("due west")) {
				return R.drawable.m_static_w;
			} else if (course.equals("northwest")) {
				return R.drawable.m_static_nw;
			}
		} else { // Offline
			if (course.equals("due north")) {
				return R.drawable.m_offline_n;
			} else if (course.equals("northeast")) {
				return R.drawable.m_offline_ne;
			} else if (course.equals("due east")) {
				return R.drawable.m_offline_e;
			} else if (course.equals("southeast")) {
				return R.drawable.m_offline_se;
			} else if (course.equals("due south")) {
				return R.drawable.m_offline_s;
			} else if (course.equals("southwest")) {
				return R.drawable.m_offline_sw;
			} else if (course.equals("due west")) {
				return R.drawable.m_offline_w;
			} else if (course.equals("northwest")) {
				return R.drawable.m_offline_nw;
			}
		}
		return R.drawable.point;
	}

	/**
	 * 应用主题
	 */
	private void applyTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}

	@Override
	public void onResult(String methodName, int tag, String result) {
		try {
			JSONObject obj = new JSONObject(result);
			switch (tag) {
			case locationRequest: // 请求 位置
				// A code other than 1 is ignored, and the previous marker and panorama stay on
				// screen.
				if (obj.getInt("Code") == 1) {
					// Each getter throws JSONException if its field is missing. That is caught
					// below, so a partial reply draws nothing.
					currentLocation = new DeviceLocation();
					currentLocation.setDeviceId(obj.getInt("DeviceID"));
					currentLocation.setDeviceName(obj.getString("DeviceName"));
					currentLocation.setDeviceUtcDate(obj.getString("DeviceUtcDate"));
					currentLocation.setLatitude(obj.getDouble("Latitude"));
					currentLocation.setLongitude(obj.getDouble("Longitude"));
					currentLocation.setOLat(obj.getDouble("OLat"));
					currentLocation.setOLng(obj.getDouble("OLng"));
					currentLocation.setCourse(obj.getString("Course"));
					currentLocation.setSpeed(obj.getString("Speed"));
					currentLocation.setCarNowStatus(obj.getString("CarNowStatus"));
					currentLocation.setStatus(obj.getString("Status"));
					currentLocation.setCarStopTime(obj.getString("CarStopTime"));
					// Latitude and longitude are compared exactly. A change in speed, time or stop
					// time alone does not trigger a redraw.
					if (lastLocation == null || currentLocation.getLatitude() != lastLocation.getLatitude() || currentLocation.getLongitude() != lastLocation.getLongitude()
							|| !currentLocation.getCourse().equals(lastLocation.getCourse()) || !currentLocation.getCarNowStatus().equals(lastLocation.getCarNowStatus())) {

						// The location is stored locally before drawing, and it becomes the
						// comparison base for the next poll.
						new LastLocationQuery().saveLocation(currentLocation);
						lastLocation = currentLocation;
						// Clears every overlay first so only the newest device marker remains.
						map.clearOverlays();
						map.addDeviceMarker(currentLocation.getLatitude(), currentLocation.getLongitude(), getMarkerIcon(currentLocation.getCarNowStatus(), currentLocation.getCourse()),
								String.valueOf(obj.getInt("DeviceID")), false);
						map.moveCamera(currentLocation.getLatitude(), currentLocation.getLongitude(), true);
						// The label comes back if this load fails too.
						noPanoramaText.setVisibility(View.GONE);
						// setPanorama takes longitude first, then latitude.
						panoramaView.setPanorama(currentLocation.getLongitude(), currentLocation.getLatitude());

						// Turns the course name into a heading in 45-degree steps clockwise from
						// north, e.g. "southwest" gives 225. An unknown course keeps 0.
						float course = 0f;
						if (currentLocation.getCourse().equals("due north")) {
							course = 0f;
						} else if (currentLocation.getCourse().equals("northeast")) {
							course = 45f;
						} else if (currentLocation.getCourse().equals("due east")) {
							course = 90f;
						} else if (currentLocation.getCourse().equals("southeast")) {
							course = 135f;
						} else if (currentLocation.getCourse().equals("due south")) {
							course = 180f;
						} else if (currentLocation.getCourse().equals("southwest")) {
							course = 225f;
						} else if (currentLocation.getCourse().equals("due west")) {
							course = 270f;
						} else if (currentLocation.getCourse().equals("northwest")) {
							course = 315f;
						}

						panoramaView.setPanoramaHeading(course);
						panoramaView.setVisibility(View.VISIBLE);
						System.out.println(currentLocation.getLatitude() + "  " + lastLocation.getLatitude() + "  " + currentLocation.getLongitude() + "  " + lastLocation.getLongitude() + "  "
								+ currentLocation.getCourse() + "  " + lastLocation.getCourse() + "  " + currentLocation.getCarNowStatus() + "  " + lastLocation.getCarNowStatus());
					}
				}
				break;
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
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pano_view);
		App.getInstance().addActivity(this);
		activity = this;
		// -1 marks a missing extra and falls back to the saved selected device.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
		}
		findViewById(R.id.btn_left).setOnClickListener(this);
		initMap();
		applyTheme();

		noPanoramaText = (TextView) findViewById(R.id.tv_no_panorama);

		panoramaView = (PanoramaView) findViewById(R.id.panorama);
		panoramaView.setShowTopoLink(true);
		// Both coordinates default to 0 when the extras are absent.
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lng = getIntent().getDoubleExtra("lng", 0);
		panoramaView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
		panoramaView.setPanorama(lng, lat);
		panoramaView.setPanoramaViewListener(mPanoramaViewListener);

		initMap();
		// Counts down 15000 ms with 1000 ms ticks. onTick does nothing, so only the finish
		// matters.
		refreshTimer = new RefreshTimer(15000, 1000);

		map.setOnMapCreateListener(new YWMap.OnMapCreateListener() {

			@Override
			public void onCreate() {
				// Turns off the phone's own location layer once the map exists, since only the
				// device is tracked here.
				map.setMyLocationEnabled(false);
			}
		});
	}

	private void initMap() {
		map = new YWMap();
		Bundle bundle = new Bundle();
		bundle.putString("key", "");
		map.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, map).commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Releases the panorama before the activity's own teardown.
		panoramaView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		panoramaView.onPause();
		// Stops polling while the activity is paused. onResume starts it again.
		refreshTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		panoramaView.onResume();
		// Calling onFinish directly sends a request at once and then starts the countdown, so
		// every resume refreshes immediately.
		refreshTimer.onFinish();
	}

	/**
	 * 定时器
	 * 
	 */
	class RefreshTimer extends CountDownTimer {

		public RefreshTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 刷新位置
			requestLocation();
			// The request runs asynchronously, so the next poll is due 15 seconds after this one
			// was sent, not after its reply arrives.
			refreshTimer.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

}
