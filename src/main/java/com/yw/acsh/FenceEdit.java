/*
 * Screen for creating or editing a circular geofence for one tracked device. The fence centre is
 * wherever the map camera points, and a fixed circle image over the map is resized to show the
 * seek-bar radius (progress + 100 metres). onCreate wires the map callbacks, and either the first
 * location fixes or map creation position the camera, depending on the stored map type. The save
 * button sends SetGeoFence or UpdateGeoFence through WebServiceClient, depending on whether a
 * GeoFence extra was passed. onResult finishes with RESULT_OK when the reply's Code is 1.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.yw.acsh2.R;
import com.yw.maputils.YWMap;
import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.AppPreferences;
import app.common.WebServiceClient;

import db.LastLocationQuery;

import org.json.JSONException;
import org.json.JSONObject;

import model.DeviceLocation;
import model.GeoFence;

import widget.ConfirmDialog;
import widget.ToastUtils;

/**
 * 编辑/新增电子围栏
 */
public class FenceEdit extends BaseFragmentActivity implements OnClickListener,
														WebServiceClient.ResultListener {
	/**
	 * Holds this activity for use as the context of dialogs, the layout inflater and web requests.
	 */
	private Activity activity;
	/**
	 * Plain image centred over the map, not a map overlay, so it stays put while the map pans and
	 * the camera centre becomes the fence centre that gets saved.
	 */
	private ImageView circleImage;
	private TextView titleText, radiusText;
	private EditText nameInput;
	private CheckBox mapTypeCheck;
	private CheckBox homeCheck, companyCheck, otherCheck;
	private CheckBox entryCheck, exitCheck;
	private SeekBar radiusSeekBar;
	
	/**
	 *  电子围栏类型
	 *  0: 自定义 
	 *	1: 家 
	 *	2: 公司
	 */
	private int fenceType = 0;
	private RelativeLayout mapContainer;
	
	/**
	 * Rebuilt on every getInfoWindow call, with infoContentText pointing into the newest copy.
	 */
	private View infoWindowView;
	private TextView infoContentText;
	
	/**
	 * Last fix from onLocation; both stay 0 until the first fix arrives.
	 */
	private double myLatitude, myLongitude;
	private int deviceId;
	
	/**
	 * Together these let onLocation move the camera on the first two fixes only. Fix 1 has
	 * firstFix true, so it positions the camera and sets firstFix false. Fix 2 has pendingFix
	 * true, so it positions again and sets pendingFix false. Fix 3 and later have both false and
	 * are skipped.
	 */
	private boolean firstFix = true, pendingFix = true;
	/**
	 * Selects the target of the next locate-button press: false means the device, true means the
	 * phone.
	 */
	private boolean isLocatingMe = false;
	
	/* 设备当前位置 */
	private DeviceLocation deviceLocation;
	/* 电子围栏Model */
	private GeoFence fenceModel;
	
	/**
	 * Created by initMapFragment, which must run before any listener is set on it in onCreate.
	 */
	YWMap ywMap;
	/**
	 * Kept so a dialog that is already open can be cancelled before a new one is shown.
	 */
	ConfirmDialog discardDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fence_edit);
		activity = this;
		// -1 marks a missing extra; the id then falls back to the selected device stored in
		// preferences.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if(deviceId == -1){
			deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
		}
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_location_md).setOnClickListener(this);
		mapContainer = (RelativeLayout) findViewById(R.id.rl_map);
		circleImage = (ImageView) findViewById(R.id.iv_circle);
		
		entryCheck = (CheckBox) findViewById(R.id.cb_entry);
		exitCheck = (CheckBox) findViewById(R.id.cb_exit);
		
		homeCheck = (CheckBox) findViewById(R.id.cb_home);
		companyCheck = (CheckBox) findViewById(R.id.cb_company);
		otherCheck = (CheckBox) findViewById(R.id.cb_other);
		mapTypeCheck = (CheckBox) findViewById(R.id.cb_map_type);
		homeCheck.setOnClickListener(this);
		companyCheck.setOnClickListener(this);
		otherCheck.setOnClickListener(this);
		mapTypeCheck.setOnClickListener(this);
		
		nameInput = (EditText) findViewById(R.id.et_name);
		titleText = (TextView) findViewById(R.id.tv_title);
		radiusText = (TextView) findViewById(R.id.tv_radius);
		radiusSeekBar = (SeekBar) findViewById(R.id.sb_radius);
		
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
		// Must come before the ywMap listener calls below, which would otherwise run on a null
		// map.
		initMapFragment();
		// Progress 0..4900 maps to a radius of 100..5000 metres through the +100 offset used
		// everywhere the radius is read.
		radiusSeekBar.setMax(4900);
		// The presence of a GeoFence extra decides edit versus add mode here and again when the
		// save button picks the request. fillFenceFields runs before the seek-bar listener is
		// attached, so its setProgress does not resize the circle; the camera-change callback does
		// that later.
		if((fenceModel = (GeoFence) getIntent().getSerializableExtra("FenceModel")) != null){
			fillFenceFields();
			titleText.setText(R.string.changeElectronFence);
		} else {
			titleText.setText(R.string.AddElectronFence);
		}
		
		/* 设置最小半径为100米 */
		radiusSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Example: progress 400 gives radius 500, and the label shows 500 metres.
				int radius = progress + 100;
				updateCircleSize(radius);
				radiusText.setText(getResources().getString(R.string.radius) + getResources().getString(R.string.mh) + String.valueOf(radius) + getResources().getString(R.string.metre));
			}
		});

		ywMap.setOnLocationListener(new YWMap.OnLocationListener() {
			
			@Override
			public void onLocation(double latitude, double longitude) {
				myLatitude = latitude;
				myLongitude = longitude;

				ywMap.addMyLocationMarker(myLatitude, myLongitude, R.drawable.phone_point, getResources().getString(R.string.my_location), false);
				// Camera setup happens here only when MapTypeInt is 2; for every other value, the
				// map-create callback below does it.
				if(AppPreferences.getInstance().getInt("MapTypeInt") == 2){
					if(firstFix || pendingFix){
						// Reads the device's last stored location. This path always uses the plain
						// point icon rather than a heading icon.
						deviceLocation = new LastLocationQuery().query(deviceId);
						if(deviceLocation != null){
							ywMap.addDeviceMarker(deviceLocation.getLatitude(), deviceLocation.getLongitude(), R.drawable.point, "", false);
						}
						if(fenceModel != null){								
							// Zooms before moving so the fence radius fits the view, then centres
							// on the saved fence so the overlay circle sits on it.
							zoomToRadius();
							ywMap.moveCamera(fenceModel.getLatitude(), fenceModel.getLongitude(), false);
						} else if(deviceLocation != null){
							ywMap.moveCamera(deviceLocation.getLatitude(), deviceLocation.getLongitude(), true);
						} else {
							ywMap.moveCamera(myLatitude, myLongitude, true);
						}
						
						// pendingFix is cleared only from the second fix on, which is what allows
						// exactly two camera moves.
						if(!firstFix){
							pendingFix = false;
						}
						firstFix = false;
					}
				}
			}
		});
		
		// Each camera change recomputes the circle's pixel size from the current radius.
		ywMap.setOnCameraChangeListener(new YWMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(double latitude, double longitude) {
				int radius = radiusSeekBar.getProgress() + 100;
				updateCircleSize(radius);
			}
		});
		
		ywMap.setOnMarkerClickListener(new YWMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(String title, boolean infoWindowShown) {
				// Returning true shows the marker's info window, so each tap toggles it: a shown
				// window is hidden and a hidden one is shown.
				return !infoWindowShown;
			}
		});
		
		// Inflates a fresh view and puts the marker title into its content text.
		ywMap.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(String title) {
				createInfoWindow();
				infoContentText.setText(title);
				return infoWindowView;
			}
		});

		// Runs once the map fragment exists. For map types other than 2, it places the device
		// marker with a status and heading icon, then centres on the fence, the device or the
		// phone in that order of preference.
		ywMap.setOnMapCreateListener(new YWMap.OnMapCreateListener() {
			
			@Override
			public void onCreate() {
				if(AppPreferences.getInstance().getInt("MapTypeInt") != 2){
					deviceLocation = new LastLocationQuery().query(deviceId);
					if(deviceLocation != null){
						ywMap.addDeviceMarker(deviceLocation.getLatitude(), deviceLocation.getLongitude(), getMarkerIcon(deviceLocation.getCarNowStatus(), deviceLocation.getCourse()), "", false);
					}
					if(fenceModel != null){								
						zoomToRadius();
						ywMap.moveCamera(fenceModel.getLatitude(), fenceModel.getLongitude(), false);
					} else if(deviceLocation != null){
						ywMap.moveCamera(deviceLocation.getLatitude(), deviceLocation.getLongitude(), true);
					} else {
						ywMap.moveCamera(myLatitude, myLongitude, true);
					}
				}
			}
		});
	}
	
	/** 根据半径调整圆圈大小 */
	private void updateCircleSize(int radius){
		// Converts the diameter (radius × 2 metres) into pixels against the map container.
		double d = ywMap.metersToPixels(radius * 2, mapContainer);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) circleImage.getLayoutParams();		
		lp.width = (int)d;
		lp.height = (int)d;
		// Equal margins centre the circle in the container. Example: a 1080-pixel width with d =
		// 400 gives 340 on the left and right.
		lp.setMargins((mapContainer.getWidth() - lp.width)/2, 
				(mapContainer.getHeight() - lp.height)/2, 
				(mapContainer.getWidth() - lp.width)/2, 
				(mapContainer.getHeight() - lp.height)/2);
		circleImage.setLayoutParams(lp);
	}
	
	/**
	 * Picks a marker drawable from the status ("Offline", "Move", "Stop") and one of eight
	 * compass-direction strings. Both arguments must be non-null because equals is called on them.
	 */
	private int getMarkerIcon(String status, String direction){
		if(status.equals("Offline")){
			if(direction.equals("due north")){
				return R.drawable.m_offline_n;
			} else if(direction.equals("northeast")){
				return R.drawable.m_offline_ne;
			} else if(direction.equals("due east")){
				return R.drawable.m_offline_e;
			} else if(direction.equals("southeast")){
				return R.drawable.m_offline_se;
			} else if(direction.equals("due south")){
				return R.drawable.m_offline_s;
			} else if(direction.equals("southwest")){
				return R.drawable.m_offline_sw;
			} else if(direction.equals("due west")){
				return R.drawable.m_offline_w;
			} else if(direction.equals("northwest")){
				return R.drawable.m_offline_nw;
			}
		} else if(status.equals("Move")){
			if(direction.equals("due north")){
				return R.drawable.m_sport_n;
			} else if(direction.equals("northeast")){
				return R.drawable.m_sport_ne;
			} else if(direction.equals("due east")){
				return R.drawable.m_sport_e;
			} else if(direction.equals("southeast")){
				return R.drawable.m_sport_se;
			} else if(direction.equals("due south")){
				return R.drawable.m_sport_s;
			} else if(direction.equals("southwest")){
				return R.drawable.m_sport_sw;
			} else if(direction.equals("due west")){
				return R.drawable.m_sport_w;
			} else if(direction.equals("northwest")){
				return R.drawable.m_sport_nw;
			}
		} else if(status.equals("Stop")){
				if(direction.equals("due north")){
					return R.drawable.m_static_n;
				} else if(direction.equals("northeast")){
					return R.drawable.m_static_ne;
				} else if(direction.equals("due east")){
					return R.drawable.m_static_e;
				} else if(direction.equals("southeast")){
					return R.drawable.m_static_se;
				} else if(direction.equals("due south")){
					return R.drawable.m_static_s;
				} else if(direction.equals("southwest")){
					return R.drawable.m_static_sw;
				} else if(direction.equals("due west")){
					return R.drawable.m_static_w;
				} else if(direction.equals("northwest")){
					return R.drawable.m_static_nw;
				}
		}
		
		// Any other status or direction falls back to the plain point icon.
		return R.drawable.point;
	}
	
	private void createInfoWindow(){
		infoWindowView = activity.getLayoutInflater().inflate(R.layout.main_info_window, null);
		infoContentText = (TextView) infoWindowView.findViewById(R.id.tv_content);
		// Hides the bottom bar and divider so only the title text shows in the window.
		infoWindowView.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
		infoWindowView.findViewById(R.id.v_line).setVisibility(View.GONE);
	}
	
	/** 填充表单的值 */
	private void fillFenceFields(){
		nameInput.setText(fenceModel.getFenceName());
		// Reverses the +100 offset. Example: a stored radius of 300 gives progress 200.
		radiusSeekBar.setProgress(fenceModel.getRadius() - 100);
		radiusText.setText(fenceModel.getRadius() + getResources().getString(R.string.metre));
		// Type strings "1", "2" and "0" select home, company or other. Any other value leaves the
		// checkboxes as laid out and fenceType at 0.
		if(fenceModel.getGeoFenceType().equals("1")){
			homeCheck.setChecked(true);
			otherCheck.setChecked(false);
			fenceType = 1;
		} else if(fenceModel.getGeoFenceType().equals("2")){
			companyCheck.setChecked(true);
			otherCheck.setChecked(false);
			fenceType = 2;
		} else if(fenceModel.getGeoFenceType().equals("0")){
			otherCheck.setChecked(true);
			fenceType = 0;
		}
		// Entry and exit are only ever switched on here; values other than "1" keep the layout
		// default.
		if(fenceModel.getEntry().equals("1")){
			entryCheck.setChecked(true);
		}
		if(fenceModel.getExit().equals("1")){
			exitCheck.setChecked(true);
		}
	}
	
	/**
	 * 初始化地图
	 */
	private void initMapFragment() {
		// commit() is asynchronous, so the map is not ready when this returns; camera work
		// therefore waits for OnMapCreateListener.
		ywMap = new YWMap();
		Bundle bundle = new Bundle();
		bundle.putString("key", "");
		ywMap.setArguments(bundle);

		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ywMap).commit();
	}
	
	/**
	 * MODE_ADD and MODE_UPDATE are handed to WebServiceClient and come back as onResult's mode,
	 * telling which request finished. SEARCH_REQUEST tags the address-search activity.
	 */
	private final int MODE_ADD = 0;
	private final int MODE_UPDATE = 1;
	private final int SEARCH_REQUEST = 0;

	@Override
	public void onResult(String method, int mode, String result) {
		// A Code of 1 means success: the activity sets RESULT_OK and closes. Any other code, or
		// unparseable JSON, shows the add or update failure toast chosen by mode.
		try {
			JSONObject json = new JSONObject(result);
			if (mode == MODE_ADD) {
				if(json.getInt("Code") == 1){
					setResult(RESULT_OK);
					finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
				} else {
					ToastUtils.makeText(R.string.add_fail).show();
				}
			} else if(mode == MODE_UPDATE){
				if (json.getInt("Code")==1) {
					setResult(RESULT_OK);
					finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
				} else {
					ToastUtils.makeText(R.string.alter_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtils.makeText(mode == MODE_ADD ? R.string.add_fail : R.string.alter_fail).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			showDiscardDialog();
			break;
		case R.id.btn_search:
			startActivityForResult(new Intent(activity, SearchAddress.class), SEARCH_REQUEST);
			break;
		// Alternates targets. The first press goes to the device (and does nothing visible if no
		// device location is known), the second goes to the phone, and so on.
		case R.id.btn_location_md:
			if(isLocatingMe){
				ywMap.moveCamera(myLatitude, myLongitude, false);
				isLocatingMe = false;
			} else {
				if(deviceLocation != null){
					ywMap.moveCamera(deviceLocation.getLatitude(), deviceLocation.getLongitude(), false);
				}
				isLocatingMe = true;
			}
			break;
		// No GeoFence extra means a new fence; otherwise the existing fence is updated.
		case R.id.btn_right:
			if(fenceModel == null){
				saveNewFence();
			} else {
				saveFenceChanges();
			}
			break;
		case R.id.cb_map_type:
			ywMap.setSatelliteMode(mapTypeCheck.isChecked());
			break;
		// These three checkboxes act as a radio group: checking one unchecks the others and sets
		// fenceType. Unchecking a box leaves fenceType unchanged.
		case R.id.cb_home:
			if(homeCheck.isChecked()){
				companyCheck.setChecked(false);
				otherCheck.setChecked(false);
				fenceType = 1;
			}
			break;
		case R.id.cb_company:
			if(companyCheck.isChecked()){
				homeCheck.setChecked(false);
				otherCheck.setChecked(false);
				fenceType = 2;
			}
			break;
		case R.id.cb_other:
			if(otherCheck.isChecked()){
				homeCheck.setChecked(false);
				companyCheck.setChecked(false);
				fenceType = 0;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Redraws the map with one marker per search result plus the device marker, then zooms so
		// all results are visible. With RESULT_OK, data and its list are assumed non-null.
		if (requestCode == SEARCH_REQUEST) {
			if (resultCode == RESULT_OK) {
				ywMap.clearOverlays();
				ArrayList<YWLatLng> poiList = data.getParcelableArrayListExtra("YWLatLngList");
				for(int i = 0; i < poiList.size(); i++){
					ywMap.addDeviceMarker(poiList.get(i).latitude, poiList.get(i).longitude, R.drawable.poi, poiList.get(i).name, false);
				}
				if(deviceLocation != null){
					ywMap.addDeviceMarker(deviceLocation.getLatitude(), deviceLocation.getLongitude(), R.drawable.point, "", false);
				}
				ywMap.zoomToPoints(poiList);
			}
			// Keeps the keyboard hidden after returning from search, whatever the result.
			nameInput.clearFocus();
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/** 弹出提示 */
	private void showDiscardDialog() {
		// Cancelling the previous dialog keeps repeated taps from stacking dialogs.
		if (discardDialog != null) {
			discardDialog.cancel();
		}
		discardDialog = new ConfirmDialog(activity, R.string.sure_discard_edit);
		discardDialog.show();
		// Confirming closes the activity without calling setResult, so the caller sees
		// RESULT_CANCELED.
		discardDialog.confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				discardDialog.cancel();
				finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	/**
	 * 保存新增的围栏
	 */
	private void saveNewFence(){
		// The name is trimmed, and a blank name stops the request with a toast.
		String name = nameInput.getText().toString().trim();
		if(TextUtils.isEmpty(name)){
			ToastUtils.makeText(R.string.fence_name_nil).show();
			return;
		}
		WebServiceClient client = new WebServiceClient(activity, MODE_ADD, true, "SetGeoFence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		params.put("mapType", AppPreferences.getInstance().getString("MapType"));
		params.put("fenceName", name);
		params.put("geoFenceType", fenceType);
		// The fence centre is the current map centre, sent as strings; the radius is sent as an
		// int in metres.
		params.put("lat", String.valueOf(ywMap.getCenterLatitude()));
		params.put("lng", String.valueOf(ywMap.getCenterLongitude()));
		params.put("radius", radiusSeekBar.getProgress() + 100);
		params.put("entry", entryCheck.isChecked() ? 1 : 0);
		params.put("exit", exitCheck.isChecked() ? 1 : 0);
		client.addListener(this);
		client.execute(params);
	}
	
	/**
	 * Sends the same parameters as saveNewFence plus geoFenceId, so the server updates the
	 * existing fence.
	 */
	private void saveFenceChanges(){
		String name = nameInput.getText().toString().trim();
		if(TextUtils.isEmpty(name)){
			ToastUtils.makeText(R.string.fence_name_nil).show();
			return;
		}
		WebServiceClient client = new WebServiceClient(activity, MODE_UPDATE, true, "UpdateGeoFence");
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		params.put("mapType", AppPreferences.getInstance().getString("MapType"));

		params.put("geoFenceId", fenceModel.getGeofenceID());
		params.put("fenceName", name);
		params.put("geoFenceType", fenceType);
		params.put("lat", String.valueOf(ywMap.getCenterLatitude()));
		params.put("lng", String.valueOf(ywMap.getCenterLongitude()));
		params.put("radius", radiusSeekBar.getProgress() + 100);
		params.put("entry", entryCheck.isChecked() ? 1 : 0);
		params.put("exit", exitCheck.isChecked() ? 1 : 0);
		
		client.addListener(this);
		client.execute(params);
	}
	
	/**
	 * Asks the map for the zoom level that fits the current seek-bar radius.
	 */
	private void zoomToRadius(){
		int radius = radiusSeekBar.getProgress() + 100;
		ywMap.setZoomLevel(ywMap.getZoomForRadius(radius));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Location updates start on every resume, which feeds onLocation and its two-fix
		// camera logic.
		ywMap.setMyLocationEnabled(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the same discard confirmation as the left title button instead of
		// closing at once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			showDiscardDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
