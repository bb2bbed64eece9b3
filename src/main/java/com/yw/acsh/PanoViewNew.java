/*
 * Shows one tracked device on a map that cannot be dragged, above a street panorama, and keeps
 * both current by polling the web service. onCreate picks the device id, installs the map and
 * panorama fragments and wires their listeners. onResume starts a 15-second loop in which
 * RefreshTimer calls requestLocation, and the reply arrives in onResult. onResult parses the
 * location and acts only when position, course or moving status changed since lastDevice: it saves
 * the location, redraws the marker, recentres the map, and moves and turns the panorama. onPause
 * cancels the loop, and panorama errors reach messageHandler, which reveals the no-panorama label.
 */
package com.yw.acsh;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yw.acsh2.R;
import com.yw.maputils.YWMap;
import com.yw.maputils.YWPanoView;
import com.yw.model.YWLatLng;

import java.util.HashMap;
import java.util.Locale;

import db.LastLocationQuery;

import org.json.JSONException;
import org.json.JSONObject;

import model.DeviceLocation;

import app.common.AppPreferences;
import app.common.WebServiceClient;

public class PanoViewNew extends BaseFragmentActivity implements View.OnClickListener, WebServiceClient.ResultListener {

	YWMap mapView;
	YWPanoView panoView;
	FrameLayout panoramaFrame;

	/**
	 * Drives the polling; it is created in onCreate, run from onResume and cancelled in onPause.
	 */
	private RefreshTimer refreshTimer;
	/**
	 * Tag handed to WebServiceClient and checked in onResult to recognise the GetLocation reply.
	 */
	private final int locationRequest = 0;
	private DeviceLocation currentDevice;
	/**
	 * Last location that was drawn; it stays null until the first successful reply, so that reply
	 * always redraws.
	 */
	private DeviceLocation lastDevice;
	private Activity activity;
	/**
	 * Comes from the "DeviceID" intent extra, or from the "SelectDeviceID" preference when the
	 * extra is absent (-1).
	 */
	private int deviceId;
	private TextView noPanoramaText;

	// Shows the "no panorama" hint when the panorama view reports one
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message, whatever its contents, reveals the label; the error listener only ever
			// sends empty ones.
			try {
				super.handleMessage(msg);
				noPanoramaText.setVisibility(TextView.VISIBLE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Counts down 15 s (set in onCreate), and its 1 s ticks do nothing. Each finish polls once and
	 * restarts the countdown, so polling repeats until cancel is called.
	 */
	class RefreshTimer extends CountDownTimer {

		public RefreshTimer(long millisInFuture,long countDownInterval) {
			super(millisInFuture,countDownInterval);
		}

		@Override
		public void onFinish() {
			requestLocation();
			// Restarting here is what makes the countdown loop; the cancel in onPause is what ends
			// it.
			refreshTimer.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	private void requestLocation() {
		// The listener added below (this) receives the reply in onResult, with tag
		// locationRequest.
		WebServiceClient service = new WebServiceClient(activity, locationRequest, false,
				"GetLocation");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Credentials and login mode are read from stored preferences; the language is the default
		// locale string, e.g. "en_US".
		params.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		params.put("mapType", AppPreferences.getInstance().getString("MapType"));	
		params.put("language", Locale.getDefault().toString());
		service.addListener(this);

		service.execute(params);
	}

	/**
	 * Status "Move" selects the moving arrow set, "Stop" the stopped set and any other status the
	 * offline set. The course then picks one of eight compass names. A course outside those eight
	 * falls through to the plain point icon: ("Stop", "northeast") gives m_static_ne, but ("Move",
	 * "north") gives point.
	 */
	private int getMarkerIcon(String status, String course) {

		if (status.equals("Move")) {
			if (course.equals("due north")) {
				return R.drawable.m_sport_n;
			}
			if (course.equals("northeast")) {
				return R.drawable.m_sport_ne;
			}
			if (course.equals("due east")) {
				return R.drawable.m_sport_e;
			}
			if (course.equals("southeast")) {
				return R.drawable.m_sport_se;
			}
			if (course.equals("due south")) {
				return R.drawable.m_sport_s;
			}
			if (course.equals("southwest")) {
				return R.drawable.m_sport_sw;
			}
			if (course.equals("due west")) {
				return R.drawable.m_sport_w;
			}
			if (course.equals("northwest")) {
				return R.drawable.m_sport_nw;
			}
		} else if (status.equals("Stop")) {
			if (course.equals("due north")) {
				return R.drawable.m_static_n;
			}
			if (course.equals("northeast")) {
				return R.drawable.m_static_ne;
			}
			if (course.equals("due east")) {
				return R.drawable.m_static_e;
			}
			if (course.equals("southeast")) {
				return R.drawable.m_static_se;
			}
			if (course.equals("due south")) {
				return R.drawable.m_static_s;
			}
			if (course.equals("southwest")) {
				return R.drawable.m_static_sw;
			}
			if (course.equals("due west")) {
				return R.drawable.m_static_w;
			}
			if (course.equals("northwest")) {
				return R.drawable.m_static_nw;
			}
		} else {//offline
			if (course.equals("due north")) {
				return R.drawable.m_offline_n;
			}
			if (course.equals("northeast")) {
				return R.drawable.m_offline_ne;
			}
			if (course.equals("due east")) {
				return R.drawable.m_offline_e;
			}
			if (course.equals("southeast")) {
				return R.drawable.m_offline_se;
			}
			if (course.equals("due south")) {
				return R.drawable.m_offline_s;
			}
			if (course.equals("southwest")) {
				return R.drawable.m_offline_sw;
			}
			if (course.equals("due west")) {
				return R.drawable.m_offline_w;
			}
			if (course.equals("northwest")) {
				return R.drawable.m_offline_nw;
			}
		}
		return R.drawable.point;
	}

	/**
	 * Colours the title bar and the line beneath it from the app's current style.
	 */
	private void applyThemeColors() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}
	
	/**
	 * Both fragments are created fresh and swapped into their frames, and each gets a "key"
	 * argument naming its role.
	 */
	private void initFragments() {
	
			panoramaFrame = (FrameLayout) findViewById(R.id.panorama_frame);
	
			mapView = new YWMap();
	
			Bundle mapBundle = new Bundle();
			mapBundle.putString("key", "map");
			mapView.setArguments(mapBundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mapView).commit();

			panoView = new YWPanoView();

			Bundle panoBundle = new Bundle();
			panoBundle.putString("key", "panoView");
			panoView.setArguments(panoBundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.panorama_frame, panoView).commit();
	}
	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject resObj = new JSONObject(result);
			// Only the GetLocation reply is handled; a Code other than 1 leaves the screen
			// unchanged.
			if (tag == locationRequest) {
				if (resObj.getInt("Code") == 1) {
					// A new object is built on each reply, so lastDevice still holds the previous
					// reply for the comparison below.
					currentDevice = new DeviceLocation();
					currentDevice.setDeviceId(resObj.getInt("DeviceID"));
					currentDevice.setDeviceName(resObj.getString("DeviceName"));
					currentDevice.setDeviceUtcDate(resObj.getString("DeviceUtcDate"));					
					currentDevice.setLatitude(resObj.getDouble("Latitude"));
					currentDevice.setLongitude(resObj.getDouble("Longitude"));
					currentDevice.setOLat(resObj.getDouble("OLat"));
					currentDevice.setOLng(resObj.getDouble("OLng"));
					currentDevice.setCourse(resObj.getString("Course"));
					currentDevice.setSpeed(resObj.getString("Speed"));
					currentDevice.setCarNowStatus(resObj.getString("CarNowStatus"));
					currentDevice.setStatus(resObj.getString("Status"));
					currentDevice.setCarStopTime(resObj.getString("CarStopTime"));

					//更新地图上的点位置和广景视图
					if (lastDevice != null
							&& currentDevice.getLatitude() == lastDevice.getLatitude()
							&& currentDevice.getLongitude() == lastDevice.getLongitude()
							&& currentDevice.getCourse().equals(lastDevice.getCourse())
							&& currentDevice.getCarNowStatus().equals(lastDevice.getCarNowStatus())) {

					} else {
						// 更新广景页面和地图的LatLng和Course
						new LastLocationQuery().saveLocation(currentDevice);
						// Stored before redrawing so the next poll compares against this reply.
						// Coordinates are compared exactly, so any change in latitude or longitude
						// redraws.
						lastDevice = currentDevice;
						// Only one device marker is kept: old overlays are cleared first. The icon
						// is chosen from CarNowStatus and Course, not from Status.
						mapView.clearOverlays();
						mapView.addDeviceMarker(currentDevice.getLatitude(), currentDevice.getLongitude(), getMarkerIcon(currentDevice.getCarNowStatus(),
								currentDevice.getCourse()), String.valueOf(resObj.getInt("DeviceID")), false);
						mapView.moveCamera(currentDevice.getLatitude(), currentDevice.getLongitude(), true);
						// The label comes back if this load fails too.
						noPanoramaText.setVisibility(TextView.GONE);
						panoView.setPanoPosition(new YWLatLng(currentDevice.getLatitude(), currentDevice.getLongitude()));

						// Heading in degrees clockwise from north: "southeast" gives 135, and an
						// unrecognised course keeps 0.
						float ang = 0;
						if (currentDevice.getCourse().equals("due north")) {
							ang = 0;
						} else if (currentDevice.getCourse().equals("northeast")) {
							ang = 45;
						} else if (currentDevice.getCourse().equals("due east")) {
							ang = 90;
						} else if (currentDevice.getCourse().equals("southeast")) {
							ang = 135;
						} else if (currentDevice.getCourse().equals("due south")) {
							ang = 180;
						} else if (currentDevice.getCourse().equals("southwest")) {
							ang = 225;
						} else if (currentDevice.getCourse().equals("due west")) {
							ang = 270;
						} else if (currentDevice.getCourse().equals("northwest")) {
							ang = 315;
						}
						panoView.setHeading(ang);

						// Makes sure the panorama frame is visible once a location has been drawn.
						panoramaFrame.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (JSONException e) {
			// A malformed reply or a missing field is only logged; the map and panorama keep their
			// last state.
			e.printStackTrace();
		}

	}	@Override
	public void onClick(View v) {
		// Only the title bar's back button (btn_left) is handled; it closes the screen.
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
		setContentView(R.layout.pano_view_new);
		App.getInstance().addActivity(this);
		activity = this;

		// -1 marks a missing extra, in which case the device selected in preferences is used.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = AppPreferences.getInstance().getInt(
					"SelectDeviceID");
		}
		findViewById(R.id.btn_left).setOnClickListener(this);		
		// The fragments must exist before the listeners below are attached to panoView and
		// mapView.
		initFragments();
		applyThemeColors();
		// Looked up before the error listener is set, because that listener's message reaches
		// messageHandler, which uses this view.
		noPanoramaText = (TextView) findViewById(R.id.tv_no_panorama);
		panoView.setErrorListener(new YWPanoView.ErrorListener() {

			@Override
			public void onError(String description) {
				// The error description is not passed on; the label update runs through
				// messageHandler rather than inside this callback.
				Message msg = new Message();
				messageHandler.sendMessage(msg);
			}
		});
		panoView.setReadyListener(new YWPanoView.ReadyListener() {
			
			@Override
			public void onCreate() {				
				// The first panorama position comes from the "lat" and "lng" extras, or 0 when
				// they are absent; later polls replace it.
				double lat = getIntent().getDoubleExtra("lat",0);
				double lng = getIntent().getDoubleExtra("lng",0);
				panoView.setPanoPosition(new YWLatLng(lat, lng));
			}
		});
		// 15 000 ms between polls; the 1 000 ms tick interval has no effect because onTick is
		// empty.
		refreshTimer = new RefreshTimer(15000, 1000);
		mapView.setOnMapCreateListener(new YWMap.OnMapCreateListener() {
			
			@Override
			public void onCreate() {
				//地图禁止移动
				mapView.setGesturesEnabled(false);			
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press closes this screen directly.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the screen is not in the foreground.
		refreshTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calling onFinish directly polls at once and then starts the countdown, so a resumed
		// screen refreshes without waiting 15 s.
		refreshTimer.onFinish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
