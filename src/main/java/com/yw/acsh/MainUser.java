/*
 * Runs the main map screen for a logged-in user account. A left drawer lists a tree of users and
 * devices held in App.getUserList(). Ticking devices builds a comma-separated id list, stored per
 * user under "SelectDevices", and a 15-second countdown asks the server for those devices'
 * locations. Every web reply arrives through onResult, which branches on the caller code to do one
 * of four things: store locations in the devices map and the local cache, redraw markers, merge
 * the user/device tree, or attach addresses. The focused device id lives in AppPreferences
 * "SelectDeviceID" and is read by marker drawing, the info window, the distance line and the lock
 * buttons. Polling happens only while resumed is true, which onResume sets and onPause clears.
 */
package com.yw.acsh;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.yw.acsh.service.MService;
import com.yw.acsh2.R;
import com.yw.maputils.YWMap;
import com.yw.model.YWLatLng;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dao.ConnectionClient;
import db.LastLocationQuery;
import dao.UserCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Device;
import model.DeviceLocation;
import model.ListItem;
import model.User;

import app.common.AppPreferences;
import app.common.EllipsisUtils;
import app.common.TimeUtils;
import app.common.WebServiceClient;

import ui.DeviceMenuDialog;
import widget.ToastUtils;

/**
 * The activity is its own listener, so a single onClick, onLongClick and onResult serve all the
 * buttons and all the web requests it starts; the int caller code passed to each WebServiceClient
 * tells the requests apart.
 */
public class MainUser extends BaseFragmentActivity implements View.OnClickListener,
		WebServiceClient.ResultListener, View.OnLongClickListener {

	/**
	 * Set to this in onCreate. The anonymous listeners use it as the Context for intents, dialogs
	 * and web clients.
	 */
	public Activity activity;

	private DrawerLayout drawerLayout;
	private RelativeLayout leftDrawer, mapContainer;
	/**
	 * The shown code only ever assigns leftDrawer here. The btn_left toggle acts only while it
	 * equals leftDrawer, and the back key closes whatever it holds.
	 */
	private View currentDrawer;
	private TextView distanceView, clearSelectView, userNameView, timerView,
			infoView, unreadView;
	/**
	 * Drives periodic polling. onResume and the timer label call onFinish directly to poll at once
	 * and restart the count.
	 */
	private RefreshCountdownTimer refreshTimer;
	private ImageView headView;
	private Button historyButton, fenceButton, moreButton;
	private CheckBox mapTypeCheck;
	private View infoWindowView;
	private ListView deviceListView;
	private DeviceListAdapter deviceAdapter;

	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms ends
	 * the app.
	 */
	private long lastBackPressTime;
	/**
	 * Caller codes handed to WebServiceClient and passed back to onResult to pick the branch.
	 * requestLogout replies are plain integers, and every other code replies with JSON.
	 */
	private final int requestDeviceInfo = 0, requestUserList = 1,
			requestLocationList = 2, requestAddress = 3, requestCommand = 4,
			requestLogout = 5, defaultRequest = requestDeviceInfo;
	/**
	 * drawerOpened mirrors the left drawer. atRootLevel is true while no drawer is open and
	 * decides what the back key does. firstLocation makes the next poll reply move the camera.
	 * followSelected decides whether the focused device's info window is shown. resumed gates
	 * pollLocations.
	 */
	private boolean drawerOpened = false, atRootLevel = true, firstLocation = true,
			followSelected = true, resumed = false;
	/**
	 * Becomes true on the first phone location callback. Until then no phone marker, distance line
	 * or distance text is drawn.
	 */
	private boolean hasMyLocation = false;
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private int permissionRequestCode = 1;

	YWMap map;
	/**
	 * Last phone fix reported by the map's location listener.
	 */
	private double myLongitude, myLatitude;
	/**
	 * Set by long presses on the location buttons, which also turn map gestures off. A short press
	 * on the same button clears the flag. While one is set, the other button and the fit-all
	 * button are ignored.
	 */
	boolean lockedToDevice, lockedToMe;
	/**
	 * Latest location per device id, for selected devices whose location has already arrived. Poll
	 * replies replace entries, unticking removes them, and clearSelection and an emptied search
	 * result clear the map.
	 */
	private Map<Integer, DeviceLocation> devices;
	/**
	 * Local device table: its IsSelected flags, device rows per parent, and the ShowDW value that
	 * updateRequestButton reads.
	 */
	private ConnectionClient deviceDao;
	/**
	 * Local user table: levels, IsSelected flags and sub-user rows used to build the drawer tree.
	 */
	private UserCache userDao;
	/**
	 * Every location received is written here through saveLocation.
	 */
	private LastLocationQuery locationCache;
	/**
	 * Info text from the most recent updateInfoWindow call; that method rewrites it for the device
	 * it shows.
	 */
	String infoText;
	/**
	 * At most one menu dialog is kept; showMarkerDialog cancels the previous one before making a
	 * new one.
	 */
	DeviceMenuDialog markerDialog;
	/**
	 * rotationIndex is the position reached in the selected id list by nextDeviceInRotation.
	 * lastDeviceId is the device whose VIP info was last requested; it starts at 0, so the first
	 * fetchVipInfo call sends a request unless the focused id is 0.
	 */
	private int rotationIndex, lastDeviceId;

	/**
	 * Acts only when the current user has a stored selection. It unticks every tree row and writes
	 * IsSelected "0" to the database only for rows that were "1". It then empties the stored id
	 * list, the devices map and all overlays. The phone marker is re-added afterwards because
	 * clearOverlays removed it too.
	 */
	private void clearSelection() {
		if (!TextUtils.isEmpty(AppPreferences.getInstance().getIdString(
				"SelectDevices", AppPreferences.getInstance()
						.getInt("SelectUserID")))) {
			for (int i = 0; i < App.getUserList().size(); i++) {
				App.getUserList().get(i).selected = false;
				if (App.getUserList().get(i).type == 0) {
					if (App.getUserList().get(i).user.getIsSelected().equals("1")) {
						App.getUserList().get(i).user.setIsSelected("0");
						ContentValues values = new ContentValues();
						values.put("IsSelected",
								App.getUserList().get(i).user.getIsSelected());
						userDao.updateUser(App.getUserList().get(i).user.getUserId(), values);
					}
				} else {
					if (App.getUserList().get(i).device.getIsSelected().equals("1")) {
						App.getUserList().get(i).device.setIsSelected("0");
						ContentValues values = new ContentValues();
						values.put("IsSelected",
								App.getUserList().get(i).device.getIsSelected());
						deviceDao.updateDevice(App.getUserList().get(i).device.getDeviceId(), values);
					}
				}
			}
			clearSelectView.setTextColor(getResources().getColor(R.color.grey));
			deviceAdapter.notifyDataSetChanged();
			// With the stored list empty, pollLocations returns early and any poll reply still in
			// flight is ignored by the requestLocationList branch.
			AppPreferences.getInstance().putIdString(
					"SelectDevices",
					AppPreferences.getInstance().getInt("SelectUserID"), "");
			devices.clear();
			map.clearOverlays();
			distanceView
					.setText(getResources().getString(R.string.distance));
			if (hasMyLocation)
				map.addMyLocationMarker(
						myLatitude,
						myLongitude,
						R.drawable.phone_point,
						getResources().getString(R.string.my_location),
						false);
		}
	}

	/**
	 * Any "type" extra other than -1 opens the message center on top of this screen.
	 */
	private void openMessageFromIntent() {
		if (getIntent().getIntExtra("type", -1) != -1)
			startActivity(new Intent(activity, MsgCenter.class));
	}

	/**
	 * Picks a marker icon from status and course. "Move" gives the moving set, "Stop" the stopped
	 * set, and every other status (for example "Offline" or "LoggedOff") the offline set. The
	 * course must equal one of eight exact English strings, or the generic point icon is returned.
	 * Example: ("Stop", "southwest") gives m_static_sw, while ("Move", "north") falls through to
	 * point.
	 */
	private int iconForStatus(String status, String course) {
		if (status.equals("Move")) {
			if (course.equals("due north"))
				return R.drawable.m_sport_n;
			if (course.equals("northeast"))
				return R.drawable.m_sport_ne;
			if (course.equals("due east"))
				return R.drawable.m_sport_e;
			if (course.equals("southeast"))
				return R.drawable.m_sport_se;
			if (course.equals("due south"))
				return R.drawable.m_sport_s;
			if (course.equals("southwest"))
				return R.drawable.m_sport_sw;
			if (course.equals("due west"))
				return R.drawable.m_sport_w;
			if (course.equals("northwest"))
				return R.drawable.m_sport_nw;
		} else if (status.equals("Stop")) {
			if (course.equals("due north"))
				return R.drawable.m_static_n;
			if (course.equals("northeast"))
				return R.drawable.m_static_ne;
			if (course.equals("due east"))
				return R.drawable.m_static_e;
			if (course.equals("southeast"))
				return R.drawable.m_static_se;
			if (course.equals("due south"))
				return R.drawable.m_static_s;
			if (course.equals("southwest"))
				return R.drawable.m_static_sw;
			if (course.equals("due west"))
				return R.drawable.m_static_w;
			if (course.equals("northwest"))
				return R.drawable.m_static_nw;
		} else {
			if (course.equals("due north"))
				return R.drawable.m_offline_n;
			if (course.equals("northeast"))
				return R.drawable.m_offline_ne;
			if (course.equals("due east"))
				return R.drawable.m_offline_e;
			if (course.equals("southeast"))
				return R.drawable.m_offline_se;
			if (course.equals("due south"))
				return R.drawable.m_offline_s;
			if (course.equals("southwest"))
				return R.drawable.m_offline_sw;
			if (course.equals("due west"))
				return R.drawable.m_offline_w;
			if (course.equals("northwest"))
				return R.drawable.m_offline_nw;
		}
		return R.drawable.point;
	}

	/**
	 * Advances rotationIndex cyclically through ids and returns the first id that has a loaded
	 * location, or null when none has. Example: ids {"4","9","7"} with rotationIndex 2 wraps to 0
	 * and tries 4.
	 */
	private DeviceLocation nextDeviceInRotation(String[] ids,
			DeviceLocation device) {
		int nextID;
		// The index is advanced before the lookup, so each call moves one step further. If it is
		// at or past the last slot, for example index 5 after the list shrank to 3 ids, it is
		// reset to 0.
		if (rotationIndex < ids.length - 1) {
			rotationIndex++;
			nextID = Integer.valueOf(ids[rotationIndex]);
			device = devices.get(nextID);
		} else {
			rotationIndex = 0;
			nextID = Integer.valueOf(ids[rotationIndex]);
			device = devices.get(nextID);
		}
		// Recurses until a hit while some id in ids has an entry in devices.
		if (device != null)
			return device;
		for (String id : ids)
			if (devices.get(Integer.valueOf(id)) != null)
				return nextDeviceInRotation(ids, device);
		return null;
	}

	/**
	 * Used only through the info window click listener, which is registered when MapTypeInt is 3.
	 * The title comes from devices.get(id), so id must have an entry in the map. Each button
	 * cancels the dialog before starting its screen.
	 */
	private void showMarkerDialog(int id) {
		if (markerDialog != null)
			markerDialog.cancel();
		markerDialog = new DeviceMenuDialog(activity,
				devices.get(id).getDeviceName());
		markerDialog.show();
		markerDialog.firstButton.setText(R.string.History);
		markerDialog.secondButton.setText(R.string.Tracking);
		markerDialog.thirdButton.setText(R.string.moreThan);
		markerDialog.firstButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				markerDialog.cancel();
				startActivity(new Intent(activity, HistoryTrack.class));
			}
		});
		markerDialog.secondButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				markerDialog.cancel();
				startActivity(new Intent(activity, MainDevice.class));
			}
		});
		markerDialog.thirdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				markerDialog.cancel();
				startActivity(new Intent(activity, More.class));
			}
		});
	}

	/**
	 * Inflates a new info-window view on every call and re-points infoView and the three buttons
	 * at it, so each getInfoWindow returns a freshly built view. With MapTypeInt 3 the bottom
	 * buttons are hidden and the "click me" label is shown, because clicks then go through the
	 * info window click listener.
	 */
	private void inflateInfoWindow() {
		infoWindowView = activity.getLayoutInflater().inflate(
				R.layout.main_info_window, null);
		infoView = (TextView) infoWindowView.findViewById(R.id.tv_content);
		historyButton = (Button) infoWindowView.findViewById(R.id.btn_history);
		fenceButton = (Button) infoWindowView.findViewById(R.id.btn_fence);
		moreButton = (Button) infoWindowView.findViewById(R.id.btn_more);
		historyButton.setOnClickListener(this);
		fenceButton.setText(R.string.Tracking);
		fenceButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		if (AppPreferences.getInstance().getInt("MapTypeInt") == 3) {
			infoWindowView.findViewById(R.id.ll_bottom).setVisibility(
					View.INVISIBLE);
			infoWindowView.findViewById(R.id.tv_click_me).setVisibility(
					View.VISIBLE);
		}
	}

	/**
	 * Builds the name label that floats over a device marker. Its background and text colour
	 * follow the status; any status other than Offline, Move or Stop keeps the layout's defaults.
	 */
	private View createMarkerView(DeviceLocation device) {
		View v = activity.getLayoutInflater().inflate(R.layout.marker_pop,
				null);
		TextView tv = (TextView) v.findViewById(R.id.tv);
		if (device.getCarNowStatus().equals("Offline")) {
			tv.setBackgroundResource(R.drawable.pop_offline);
			tv.setTextColor(getResources().getColor(R.color.offline));
		} else if (device.getCarNowStatus().equals("Move")) {
			tv.setBackgroundResource(R.drawable.pop_sport);
			tv.setTextColor(getResources().getColor(R.color.sport));
		} else if (device.getCarNowStatus().equals("Stop")) {
			tv.setBackgroundResource(R.drawable.pop_static);
			tv.setTextColor(getResources().getColor(R.color.stop));
		}
		tv.setText(device.getDeviceName());
		return v;
	}

	/**
	 * The address comes from one of two sources. For a non-Chinese default locale, when this
	 * object has not yet been asked, the map's reverse geocoder is used and the callback writes
	 * the result into the map entry. In every other case the server is called and its reply is
	 * handled in onResult's requestAddress branch. Example: "zh_CN" contains "zh", so it always
	 * uses the server.
	 */
	private void resolveAddress(final DeviceLocation device) {
		if (!Locale.getDefault().toString().contains("zh")
				&& !device.isAddressRequested()) {
			map.reverseGeocode(
					device.getLatitude(),
					device.getLongitude(),
					Locale.getDefault().toString(),
					new YWMap.OnAddressListener() {

						@Override
						public void onAddress(String address) {
							// The callback looks the device up again in the map; a newer poll may
							// have replaced the object, and a device removed or never added has
							// no entry to take the address.
							if (devices.get(device.getDeviceId()) != null)
								devices.get(device.getDeviceId()).setAddress(
										address.trim());
							if (device.getDeviceId() == AppPreferences.getInstance().getInt(
									"SelectDeviceID")) {
								// Only the focused device's info window is rebuilt, through
								// addressHandler. The handler reads the address back from the
								// devices map, so message.obj is not used there.
								Message message = new Message();
								message.obj = address;
								addressHandler.sendMessage(message);
							}
						}
					});
		} else {
			WebServiceClient client;
			// The VIP lookup is used only when both flags written by fetchVipInfo allow it: IsVIP
			// true and VIPAddress equal to 1.
			if (AppPreferences.getInstance().getBoolean("IsVIP")
					&& AppPreferences.getInstance().getInt("VIPAddress") == 1)
				client = new WebServiceClient(activity, requestAddress, false,
						"GetVIPAddressByLatlng");
			else
				client = new WebServiceClient(activity, requestAddress, false,
						"GetAddress");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(
					"loginName",
					AppPreferences.getInstance()
							.getString("LoginName"));
			params.put(
					"password",
					AppPreferences.getInstance()
							.getString("LoginPwd"));
			params.put("loginType", AppPreferences.getInstance().getInt(
					"LoginMode"));
			params.put("deviceId", device.getDeviceId());
			params.put("lat", String.valueOf(device.getLatitude()));
			params.put("lng", String.valueOf(device.getLongitude()));
			params.put("mapType",
					AppPreferences.getInstance().getString(
							"MapType"));
			params.put("language", Locale.getDefault().toString());
			client.addListener(this);
			client.execute(params);
		}
		// The flag lives on this DeviceLocation object only. Poll replies create new objects, so
		// it prevents repeat geocoder calls for one object but not for later polls.
		device.setAddressRequested(true);
	}

	/**
	 * Refreshes the unread badge whenever the unread-message broadcast arrives. It is registered
	 * in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateUnreadBadge();
		}
	};

	private void registerUnreadReceiver() {
		IntentFilter filter = new IntentFilter("ACSH2."
				+ "BrodcastForUnreadMsg");
		// For ordered broadcasts the filter priority sets where this receiver stands among
		// receivers of the same action.
		filter.setPriority(5);
		registerReceiver(unreadReceiver, filter);
	}

	/**
	 * Asks the server for the children of userId, sending the current stored selection along. The
	 * reply is merged into the tree in onResult's requestUserList branch.
	 */
	private void requestDeviceList(int userId, String selectDevices) {
		WebServiceClient client = new WebServiceClient(activity,
				requestUserList, true, "GetDeviceList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(
				"loginName",
				AppPreferences.getInstance().getString(
						"LoginName"));
		params.put(
				"password",
				AppPreferences.getInstance().getString(
						"LoginPwd"));
		params.put("loginType", AppPreferences.getInstance().getInt(
				"LoginMode"));
		params.put("userId", userId);
		params.put("devices", selectDevices);
		client.addListener(this);
		client.execute(params);
	}

	/**
	 * Fetches one device's location right after it is ticked. The reply is handled in the
	 * requestDeviceInfo branch, which keeps it only if the device is still the focused one.
	 */
	private void requestLocation(int deviceId) {
		WebServiceClient client = new WebServiceClient(activity,
				requestDeviceInfo, true, "GetLocation");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		params.put("password",
				AppPreferences.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		params.put("mapType", AppPreferences.getInstance().getString("MapType"));
		params.put("language", Locale.getDefault().toString());
		client.addListener(this);
		client.execute(params);
	}

	/**
	 * Routes every reply from the requests this activity starts. A logout reply is parsed as a
	 * bare integer. All other replies are parsed as JSON, and a parse error is printed and the
	 * reply dropped.
	 */
	@Override
	public void onResult(String method, int caller, String result) {
		if (caller == requestLogout) {
			// A result of 0 counts as a successful logout. Remembered logins, passwords and server
			// settings are then blanked so the next start does not log in automatically.
			if (Integer.parseInt(result) == 0) {
				AppPreferences.getInstance().putBoolean(
						"LoginAuto", false);
				AppPreferences.getInstance().putBoolean(
						"IMEIRemPwd", false);
				AppPreferences.getInstance().putBoolean(
						"CarPlateRemPwd", false);
				AppPreferences.getInstance().putBoolean(
						"UserRemPwd", false);
				AppPreferences.getInstance().putString(
						"LoginUser", "");
				AppPreferences.getInstance().putString(
						"LoginUserPwd", "");
				AppPreferences.getInstance().putString(
						"LoginIMEI", "");
				AppPreferences.getInstance().putString(
						"LoginIMEIPwd", "");
				AppPreferences.getInstance().putString(
						"LoginCarPlate", "");
				AppPreferences.getInstance().putString(
						"LoginCarPlatePwd", "");
				AppPreferences.getInstance().putString(
						"Server", "");
				AppPreferences.getInstance().putString(
						"ServerPath", "");
				// Only login mode 2 also forgets the user's stored device selection.
				if (AppPreferences.getInstance().getInt(
						"LoginMode") == 2)
					AppPreferences.getInstance().putIdString(
							"SelectDevices",
							AppPreferences.getInstance().getInt(
									"SelectUserID"), "");
				// The order here matters. All screens are finished and the tree is emptied before
				// Loading is started in a new task, and the notification service is stopped unless
				// isEnabled() reports true.
				App.getInstance().finishAllActivities();
				App.clearUserList();
				if (!AppPreferences.getInstance().isEnabled())
					stopService(new Intent(activity, MService.class));
				Intent intent = new Intent(activity, Loading.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} else {
			try {
				JSONObject object = new JSONObject(result);
				// For the single-device request with Code 1, the location is cached and both
				// markers are drawn. It is stored in devices and the camera is moved only when the
				// reply's device is still the focused one, so a device unticked or refocused
				// before the reply arrives is not added. Any other Code shows the server's
				// Message.
				if (caller == requestDeviceInfo) {
					if (object.getInt("Code") == 1) {
						DeviceLocation device = new DeviceLocation();
						device.setDeviceId(object.getInt("DeviceID"));
						device.setDeviceName(object.getString("DeviceName"));
						device.setDeviceUtcDate(object.getString("DeviceUtcDate"));
						device.setLatitude(object.getDouble("Latitude"));
						device.setLongitude(object.getDouble("Longitude"));
						device.setOLat(object.getDouble("OLat"));
						device.setOLng(object.getDouble("OLng"));
						device.setCourse(object.getString("Course"));
						device.setSpeed(object.getString("Speed"));
						device.setCarNowStatus(object.getString("CarNowStatus"));
						device.setStatus(object.getString("Status"));
						device.setCarStopTime(object.getString("CarStopTime"));
						locationCache.saveLocation(device);
						map.addViewMarker(device.getLatitude(),
								device.getLongitude(), createMarkerView(device),
								String.valueOf(device.getDeviceId()), false);
						map.addDeviceMarker(device.getLatitude(),
								device.getLongitude(),
								iconForStatus(device.getCarNowStatus(),
										device.getCourse()), String
										.valueOf(device.getDeviceId()), false);
						if (object.getInt("DeviceID") == AppPreferences.getInstance().getInt(
								"SelectDeviceID")) {
							// The third argument is true only while the zoom level is below 12.
							map.moveCamera(device.getLatitude(), device.getLongitude(), map.getZoomLevel() < 12.0F);
							devices.put(object.getInt("DeviceID"), device);
							map.showInfoWindow(AppPreferences.getInstance().getInt(
									"SelectDeviceID"));
							followSelected = true;
						}
						updateDistanceText();
						resolveAddress(device);
					} else
						ToastUtils.makeText(object.getString("Message")).show();
				} else if (caller == requestUserList) {
					// Code 1 merges users, devices and removals into the database and the tree.
					// Code 2 means no data. Code 0 and any unknown code mean failure.
					switch (object.getInt("Code")) {
					case 1:
						int updatingSub = 0;
						ListItem rootUser = null;
						// The level of each user row is its parent's stored level plus one. The
						// exception is the logged-in user (SelectUserID), which takes the parent's
						// level and is updated in place rather than inserted. Example: a parent at
						// level 2 gives its children level 3. The parent must already be in
						// userDao, as getLevel is called on the lookup.
						if (object.getInt("UserCode") == 1) {
							JSONArray users = object.getJSONArray("UserList");
							for (int i = 0; i < users.length(); i++) {
								JSONObject jsonUser = users.getJSONObject(i);
								User user = new User();
								user.setUserId(jsonUser.getInt("UserID"));
								user.setUserName(jsonUser.getString("UserName"));
								user.setHeadImg(jsonUser.getString("HeadImg"));
								user.setParentId(jsonUser.getString("ParentID"));
								user.setIsSelected(jsonUser.getString("IsSelected"));
								int level = userDao.getUser(Integer.valueOf(jsonUser
										.getString("ParentID"))).getLevel();
								if (jsonUser.getInt("UserID") != AppPreferences
										.getInstance().getInt(
												"SelectUserID")) {
									level += 1;
									user.setLevel(level);
									userDao.insert(user);
								} else {
									user.setLevel(level);
									userDao.updateUser(AppPreferences.getInstance().getInt(
											"SelectUserID"),
											user);
								}
								// The first user in the reply becomes the node that replaces its
								// row in the tree. Its id, in updatingSub, marks whose devices are
								// replaced below.
								if (i == 0) {
									rootUser = new ListItem();
									rootUser.type = 0;
									rootUser.user = user;
									rootUser.level = user.getLevel();
									rootUser.parentId = Integer.valueOf(user.getParentId());
									rootUser.selected = user.getIsSelected().equals("1");
									updatingSub = user.getUserId();
								}
							}
						}
						if (object.getInt("DeviceCode") == 1) {
							// This local array hides the devices field inside this block.
							JSONArray devices = object.getJSONArray("DeviceList");
							// The parent's old device rows are deleted before the reply's rows are
							// inserted, so the table ends up holding exactly the devices the reply
							// lists for that user.
							if (updatingSub != 0)
								deviceDao.deleteByParent(updatingSub);
							for (int i = 0; i < devices.length(); i++) {
								JSONObject jsonDevice = devices
										.getJSONObject(i);
								Device device = new Device();
								device.setDeviceId(jsonDevice.getInt("DeviceId"));
								device.setCellPhone(jsonDevice
										.getString("CellPhone"));
								device.setDeviceName(jsonDevice
										.getString("DeviceName"));
								device.setSerialNumber(jsonDevice
										.getString("SerialNumber"));
								device.setCarNowStatus(jsonDevice
										.getString("CarNowStatus"));
								// ShowDW, Model and ModelName are optional in the reply; absent
								// keys leave the Device defaults.
								if (jsonDevice.has("ShowDW"))
									device.setShowDW(jsonDevice.getInt("ShowDW"));
								if (jsonDevice.has("Model"))
									device.setModel(jsonDevice
											.getInt("Model"));
								if (jsonDevice.has("ModelName"))
									device.setModelName(jsonDevice
											.getString("ModelName"));
								device.setParentId(jsonDevice
										.getString("ParentId"));
								device.setIsSelected(jsonDevice
										.getString("IsSelected"));
								// A device sits one level below its parent user, so a device under
								// a level-1 user gets level 2.
								int level = userDao.getUser(Integer.valueOf(jsonDevice.getString("ParentId"))).getLevel();
								device.setLevel(level + 1);
								deviceDao.insert(device);
							}
						}
						// Ids the server says are gone are removed from the stored selection and
						// from the device table.
						String removeDevices = object.getString("RemoveDevices");
						if (!TextUtils.isEmpty(removeDevices)) {
							String oldDevices = AppPreferences.getInstance()
									.getIdString("SelectDevices",
											AppPreferences.getInstance().getInt(
													"SelectUserID"));
							// Example: old "3,5,8" and remove "5" gives "3,8"; with a comma added at
							// each end only a whole entry matches, so removing "5" from "3,55"
							// leaves it as it is.
							if (oldDevices.contains(",")) {
								if (removeDevices.contains(",")) {
									String[] ids = removeDevices.split(",");
									for (String id : ids) {
										oldDevices = ("," + oldDevices + ",").replace("," + id + ",", ",").replaceAll("^,|,$", "");
										deviceDao.deleteDevice(Integer.valueOf(id));
									}
								} else {
									oldDevices = ("," + oldDevices + ",").replace("," + removeDevices + ",", ",").replaceAll("^,|,$", "");
									deviceDao.deleteDevice(Integer.valueOf(removeDevices));
								}
							} else if (("," + removeDevices + ",").contains("," + oldDevices + ",")) {
								deviceDao.deleteDevice(Integer.valueOf(oldDevices));
								oldDevices = "";
							}
							AppPreferences.getInstance().putIdString(
									"SelectDevices", AppPreferences
											.getInstance().getInt("SelectUserID"),
									oldDevices);
						}
						// The row for the first reply user is replaced by the new node, marked
						// loaded, and immediately followed by its sub-users and then its devices
						// read from the database. Only the first matching row is changed. Once
						// loaded, a later tap on that row expands from the database without a
						// server request.
						if (rootUser != null) {
							for (int i = 0; i < App.getUserList().size(); i++) {
								if (App.getUserList().get(i).type == 0
										&& App.getUserList().get(i).user
												.getUserId() == rootUser.user
												.getUserId()) {
									rootUser.user.setLoaded(true);
									App.getUserList().remove(i);
									App.getUserList().add(i, rootUser);
									List<ListItem> sub = userDao
											.getSubUserNodes(App.getUserList()
													.get(i).user.getUserId());
									sub.addAll(deviceDao
											.getDeviceNodes(App.getUserList()
													.get(i).user.getUserId()));
									App.getUserList().addAll(i + 1, sub);
									break;
								}
							}
						}
						deviceAdapter.notifyDataSetChanged();
						break;
					case 2:
						ToastUtils.makeText(R.string.no_data).show();
						break;
					case 0:
					default:
						ToastUtils.makeText(R.string.get_data_fail).show();
					}
				} else if (caller == requestLocationList) {
					// For a poll reply with Code 1, the reply is applied only while a selection is
					// still stored, so a reply arriving after clearSelection adds nothing. The
					// inner catch handles JSON errors for this branch itself.
					try {
						if (object.getInt("Code") == 1) {
							if (!TextUtils.isEmpty(AppPreferences.getInstance().getIdString(
									"SelectDevices",
									AppPreferences
											.getInstance()
											.getInt("SelectUserID"))))
							{
								JSONArray locations = object
										.getJSONArray("LocationList");
								for (int i = 0; i < locations.length(); i++) {
									JSONObject jsonDevice = locations
											.getJSONObject(i);
									DeviceLocation device = new DeviceLocation();
									device.setDeviceId(jsonDevice
											.getInt("DeviceID"));
									device.setDeviceName(jsonDevice
											.getString("DeviceName"));
									device.setDeviceUtcDate(jsonDevice
											.getString("DeviceUtcDate"));
									device.setLatitude(jsonDevice
											.getDouble("Latitude"));
									device.setLongitude(jsonDevice
											.getDouble("Longitude"));
									device.setOLat(jsonDevice.getDouble("OLat"));
									device.setOLng(jsonDevice.getDouble("OLng"));
									device.setCourse(jsonDevice.getString("Course"));
									device.setSpeed(jsonDevice.getString("Speed"));
									device.setCarNowStatus(jsonDevice
											.getString("CarNowStatus"));
									device.setStatus(jsonDevice.getString("Status"));
									device.setCarStopTime(jsonDevice.getString("CarStopTime"));
									locationCache.saveLocation(device);

									// An address is carried over only when the old entry exists,
									// its coordinates are exactly equal and its address is
									// non-empty; every other case starts a new lookup. Example:
									// device 7 still at the same latitude and longitude with
									// address "A" keeps "A" without a request.
									if (devices.get(jsonDevice.getInt("DeviceID")) != null)
										if ((devices.get(Integer
														.valueOf(jsonDevice.getInt("DeviceID")))
														.getLatitude() == jsonDevice.getDouble("Latitude") && devices
														.get(Integer.valueOf(jsonDevice.getInt("DeviceID"))).getLongitude() == jsonDevice
														.getDouble("Longitude"))) {
											if (!TextUtils
													.isEmpty(devices
															.get(jsonDevice.getInt("DeviceID"))
															.getAddress()))
												device.setAddress(devices
														.get(jsonDevice.getInt("DeviceID"))
														.getAddress());
											else
												resolveAddress(device);
										} else
											resolveAddress(device);
									else
										resolveAddress(device);
									devices.put(
											jsonDevice.getInt("DeviceID"),
											device);
								}
							// The camera follows on the first reply after start or after a search,
							// and while locked to a device. refreshMapMarkers reads firstLocation
							// as its zoom flag, so the flag is cleared only after that call.
							refreshMapMarkers(firstLocation || lockedToDevice);
							if (firstLocation)
								firstLocation = false;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if(caller==requestAddress){
					// The reply may name a device no longer (or never) in the map; it is then
					// dropped.
					if(object.getInt("Code")==1&&devices.get(object.getInt("DeviceID"))!=null){
						// The address is stored on the map entry. If it belongs to the focused
						// device, the info window is rebuilt and shown again when following.
						devices.get(object.getInt("DeviceID")).setAddress(object.getString("Address"));
						if(object.getInt("DeviceID")==
								AppPreferences.getInstance().getInt("SelectDeviceID")){
							updateInfoWindow(devices.get(object.getInt("DeviceID")));
							if(followSelected)
								map.showInfoWindow(AppPreferences.getInstance().getInt("SelectDeviceID"));
						}
					}
				}
				else if(caller==requestCommand){
					// Code 1 means the command was sent, 13 means the server saved it, and any
					// other code is reported as an error.
					if(object.getInt("Code")==1)
						ToastUtils.makeText(R.string.commandsendsuccess).show();
					else if(object.getInt("Code")==13)
						ToastUtils.makeText(R.string.commandsend_save).show();
					else
						ToastUtils.makeText(R.string.commandSendError).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works only once there is a phone fix and the focused device has a loaded location; otherwise
	 * the text is left as it is. It draws the line and shows the map's distance in metres.
	 * Distances above 1000 m are shown in km rounded half up to a whole number: 1499 m gives "1km"
	 * and 2500 m gives "3km". Up to 1000 m the value is truncated: 999.7 gives "999m".
	 */
	void updateDistanceText(){
		if(hasMyLocation&&devices.get(AppPreferences.getInstance().getInt("SelectDeviceID"))!=null){
			double latitude = devices.get(AppPreferences.getInstance().getInt("SelectDeviceID")).getLatitude();
			double longitude = devices.get(AppPreferences.getInstance().getInt("SelectDeviceID")).getLongitude();
			map.showLine(new YWLatLng(myLatitude,myLongitude), new YWLatLng(latitude,longitude));
			String distanceText;
			double distance = map.distanceBetween(new YWLatLng(myLatitude,myLongitude), new YWLatLng(latitude,longitude));
			if(distance>1000){
				distance=distance/1000;
				distanceText = new BigDecimal(String.valueOf(distance)).setScale(0, BigDecimal.ROUND_HALF_UP)+"km";
				distanceView.setText(getResources().getString(R.string.distance)+getResources().getString(R.string.mh)+distanceText);
			}
			else{
				distanceText  =  String.valueOf((int) distance) + "m";
				distanceView.setText(getResources().getString(R.string.distance)+getResources().getString(R.string.mh)+distanceText);
			}
		}
	}

	/**
	 * Request code 0 is the SearchDevice screen. On RESULT_OK the tree is reset to the current
	 * user's own node and refetched. If no selection is left, the devices map and the overlays are
	 * cleared. ChangeID 1 sets firstLocation and polls, so the camera moves to the new result. The
	 * result must carry an Intent, since data is read directly.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode==0&&resultCode==RESULT_OK){
			App.getUserList().clear();
			App.getUserList().add(userDao
					.getUserNode(AppPreferences.getInstance().getInt("SelectUserID")));
			requestDeviceList(AppPreferences.getInstance().getInt("SelectUserID"),
					AppPreferences.getInstance().getIdString("SelectDevices",
							AppPreferences.getInstance().getInt("SelectUserID")));
			if (TextUtils.isEmpty(AppPreferences.getInstance().getIdString(
					"SelectDevices", AppPreferences.getInstance()
							.getInt("SelectUserID"))))
			{
				devices.clear();
				map.clearOverlays();
			}
			if(data.getIntExtra("ChangeID", 0)==1){
				firstLocation = true;
				pollLocations();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Toggles the left drawer. The flags are also kept in step by DrawerStateListener when the
		// drawer is dragged.
		case R.id.btn_left:
			if (currentDrawer == leftDrawer)
				if (!drawerOpened) {
					drawerLayout.openDrawer(leftDrawer);
					drawerOpened = true;
					currentDrawer = leftDrawer;
				} else {
					drawerLayout.closeDrawer(leftDrawer);
					drawerOpened = false;
				}
			break;
		case R.id.btn_right:
			// The unread count for this user is reset before the message center opens, so the
			// badge is empty when the user returns.
			AppPreferences.getInstance().putLoginInt("UnReadMsg", AppPreferences.getInstance().getInt("SelectUserID"),0);
			startActivity(new Intent(activity, MsgCenter.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_location_me:
			// Does nothing until a phone fix exists. If the view is locked to the phone, the press
			// unlocks it, restores the three icons and turns gestures back on. Otherwise it
			// centres on the phone, unless the view is locked to a device.
			if (hasMyLocation)
				if(lockedToMe){
					((ImageButton) findViewById(R.id.btn_location_me))
					.setImageResource(R.drawable.btn_location_me);
					((ImageButton) findViewById(R.id.btn_location_device))
					.setImageResource(R.drawable.btn_location_device);
					((ImageButton) findViewById(R.id.btn_location_md))
					.setImageResource(R.drawable.btn_location_md);
					lockedToMe = false;
					map.setGesturesEnabled(true);
				}else if(!lockedToDevice)
					map.moveCamera(myLatitude, myLongitude,map.getZoomLevel()<12.0F);
			break;
		case R.id.btn_location_device:
			// A short press either releases the device lock or, when the phone lock is not set,
			// moves focus to the next selected device.
			if (lockedToDevice) {
				((ImageButton) findViewById(R.id.btn_location_me))
						.setImageResource(R.drawable.btn_location_me);
				((ImageButton) findViewById(R.id.btn_location_device))
						.setImageResource(R.drawable.btn_location_device);
				((ImageButton) findViewById(R.id.btn_location_md))
						.setImageResource(R.drawable.btn_location_md);
				lockedToDevice = false;
				map.setGesturesEnabled(true);
			} else if (!lockedToMe) {
				selectStoredDevices();
			}
			break;
		case R.id.btn_location_md:
			// Fits the camera to every loaded device plus the phone's last coordinates. It is
			// ignored while either lock is set.
			if (lockedToMe || lockedToDevice)
				return;
			Iterator<Map.Entry<Integer, DeviceLocation>> it = devices.entrySet()
					.iterator();
			List<YWLatLng> coordinates = new ArrayList<>();
			while (it.hasNext()) {
				Map.Entry<Integer, DeviceLocation> entry = it.next();
				DeviceLocation device = entry.getValue();
				coordinates.add(new YWLatLng(device.getLatitude(), device.getLongitude()));
			}
			coordinates.add(new YWLatLng(myLatitude, myLongitude));
			map.zoomToPoints(coordinates);
			break;
		case R.id.tv_search_device:
			startActivityForResult(
					new Intent(activity, SearchDevice.class), 0);
			break;
		case R.id.tv_setting:
			startActivity(new Intent(activity, Setting.class));
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_zoom_in:
			map.zoomIn();
			break;
		case R.id.btn_zoom_out:
			map.zoomOut();
			break;
		case R.id.cb_map_type:
			map.setSatelliteMode(mapTypeCheck.isChecked());
			break;
		// Calling onFinish directly polls at once and restarts the 15-second count from the top.
		case R.id.tv_click_refresh:
		case R.id.tv_timer:
			refreshTimer.onFinish();
			break;
		case R.id.btn_request_location:
			// Sends command type "CR" with an empty parameter to the focused device. The reply is
			// reported in the requestCommand branch.
			sendCommand("CR", "", 0);
			break;
		// Navigation uses the OLat/OLng pair rather than the displayed Latitude/Longitude.
		// openNavigation ignores a focused device with no loaded location.
		case R.id.btn_navi:
			openNavigation(devices.get(
					AppPreferences.getInstance().getInt("SelectDeviceID")));
			break;
		case R.id.btn_history:
			startActivity(new Intent(activity, HistoryTrack.class));
			break;
		case R.id.btn_fence:
			startActivity(new Intent(activity, MainDevice.class));
			break;
		case R.id.btn_more:
			startActivity(new Intent(activity, More.class));
			break;
		case R.id.tv_clear_select:
			// The location request button is hidden because no device stays selected.
			clearSelection();
			updateRequestButton(true);
			break;
		case R.id.iv_head:
			startActivity(new Intent(activity, UserInfo.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_user);
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_location_me).setOnClickListener(this);
		findViewById(R.id.btn_location_device).setOnClickListener(this);
		findViewById(R.id.btn_location_md).setOnClickListener(this);
		findViewById(R.id.tv_setting).setOnClickListener(this);
		findViewById(R.id.tv_search_device).setOnClickListener(this);
		findViewById(R.id.btn_zoom_in).setOnClickListener(this);
		findViewById(R.id.btn_zoom_out).setOnClickListener(this);
		findViewById(R.id.btn_navi).setOnClickListener(this);
		findViewById(R.id.tv_click_refresh).setOnClickListener(this);
		findViewById(R.id.btn_request_location).setOnClickListener(this);
		findViewById(R.id.btn_location_me).setOnLongClickListener(this);
		findViewById(R.id.btn_location_device).setOnLongClickListener(this);
		headView = (ImageView) findViewById(R.id.iv_head);
		headView.setOnClickListener(this);

		distanceView = (TextView) findViewById(R.id.tv_distance);
		userNameView = (TextView) findViewById(R.id.tv_user_name);
		timerView = (TextView) findViewById(R.id.tv_timer);
		timerView.setOnClickListener(this);
		unreadView = (TextView) findViewById(R.id.tv_unread_msg);
		clearSelectView = (TextView) findViewById(R.id.tv_clear_select);
		clearSelectView.setOnClickListener(this);
		deviceListView = (ListView) findViewById(R.id.lv);
		mapTypeCheck = (CheckBox) findViewById(R.id.cb_map_type);
		mapTypeCheck.setOnClickListener(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
		currentDrawer = leftDrawer;
		mapContainer = (RelativeLayout) findViewById(R.id.rl_map);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		drawerLayout.setDrawerListener(new DrawerStateListener());
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// The map fragment must exist before the listeners below are set on it.
		initMap();
		// Each phone fix redraws the phone marker, moves the camera along while locked to the
		// phone, and redraws the distance line to the focused device.
		map.setOnLocationListener(new YWMap.OnLocationListener() {
			
			@Override
			public void onLocation(double latitude, double longitude) {
				myLatitude=latitude;
				myLongitude=longitude;
				hasMyLocation=true;
				map.addMyLocationMarker(
						myLatitude,myLongitude, R.drawable.phone_point,
						getResources().getString(R.string.my_location), false);	
				if(lockedToMe)
					map.moveCamera(myLatitude,myLongitude,false);
				updateDistanceText();
			}
		});
		map.setOnMarkerClickListener(new YWMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(String id,boolean infoWindowShown) {
				if(Integer.valueOf(id)==null)
					return infoWindowShown;
				// Tapping a different device's marker focuses it: it stores the id, refreshes VIP
				// info and the request button, redraws its two markers and opens its info window.
				// The tapped id must have an entry in devices, as its location is read from there.
				if ((Integer.valueOf(id)) != AppPreferences.getInstance().getInt(
						"SelectDeviceID")) {
					AppPreferences.getInstance().putInt("SelectDeviceID",
							Integer.valueOf(id));
					fetchVipInfo();
					updateRequestButton(false);
					followSelected = true;
					map.addViewMarker(
							devices.get(
									AppPreferences.getInstance().getInt(
											"SelectDeviceID")).getLatitude(),
							devices.get(
									AppPreferences.getInstance().getInt(
											"SelectDeviceID")).getLongitude(),
							createMarkerView(devices.get(AppPreferences.getInstance().getInt(
									"SelectDeviceID"))),
							String.valueOf(AppPreferences.getInstance().getInt("SelectDeviceID")),false);
					map.addDeviceMarker(
							devices.get(
									AppPreferences.getInstance().getInt(
											"SelectDeviceID")).getLatitude(),
							devices.get(
									AppPreferences.getInstance().getInt(
											"SelectDeviceID")).getLongitude(),
							iconForStatus(devices.get(AppPreferences.getInstance().getInt(
									"SelectDeviceID")).getCarNowStatus(),
									devices.get(AppPreferences.getInstance().getInt(
											"SelectDeviceID")).getCourse()),
							String.valueOf(AppPreferences.getInstance().getInt("SelectDeviceID")),false);
					map.showInfoWindow(AppPreferences.getInstance().getInt(
							"SelectDeviceID"));
					updateDistanceText();
					return true;
				}
				else{
					// Re-tapping the selected marker: with its info window hidden the tap shows it
					// and follows the device; with it shown the tap hides it and stops following.
					followSelected=!infoWindowShown;
					return !infoWindowShown;
				}
			}
		});
		locationCache = new LastLocationQuery();
		devices = new HashMap<Integer, DeviceLocation>();
		final String savedIds = AppPreferences.getInstance().getIdString(
				"SelectDevices",
				AppPreferences.getInstance().getInt(
						"SelectUserID"));
		if (!TextUtils.isEmpty(savedIds))
			pollLocations();
		// Runs once the map is ready. With no stored selection the map zooms out to level 3 and
		// the drawer opens so the user can tick devices. The map's own controls are always turned
		// off, since this layout has its own zoom and location buttons.
		map.setOnMapCreateListener(new YWMap.OnMapCreateListener() {

			@Override
			public void onCreate() {
				if (TextUtils.isEmpty(savedIds)) {
					map.setZoomLevel(3.0F);
					drawerLayout.openDrawer(leftDrawer);
					drawerOpened = true;
					atRootLevel = true;
					currentDrawer = leftDrawer;
				}
				map.setControlsEnabled(false);
			}
		});

		// Show information on info windows
		map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(String id) {
				// As in the marker listener above, this check never holds; a non-numeric tag throws
				// NumberFormatException.
				if(Integer.valueOf(id)==null)
					return null;
				updateInfoWindow(devices.get(Integer.valueOf(id)));
				return infoWindowView;
			}
		});
		// With map type 3, tapping an info window opens the device menu dialog instead of using
		// the window's buttons.
		if(AppPreferences.getInstance().getInt("MapTypeInt")== 3){
			map.setOnInfoWindowClickListener(new YWMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(int id) {
					showMarkerDialog(id);
				}
			});
		}
		
		// The DAOs and the adapter are created here, before onResume runs, because
		// refreshTitleAndUser, the adapter and the tree handling all use them.
		userDao = new UserCache();
		deviceDao = new ConnectionClient();
		deviceAdapter = new DeviceListAdapter(this);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// For a user row: if the next row is deeper the row is expanded, so the
						// tap collapses it. Otherwise its children are inserted from the database
						// when already loaded, or requested from the server. A user row that is
						// the last row is handled the same way, but its children are appended at
						// the end.
						if (App.getUserList().get(position).type == 0) {
							if (position != App.getUserList().size() - 1) {
								if (App.getUserList().get(position).level < App
										.getUserList().get(position + 1).level) {
									collapseChildren(position);
									deviceAdapter.notifyDataSetChanged();
								} else{
									if(App.getUserList().get(position).user.isLoaded()){
										List<ListItem> sub = userDao
												.getSubUserNodes(App
														.getUserList()
														.get(position).user.getUserId());
										sub.addAll(deviceDao
												.getDeviceNodes(App.getUserList()
														.get(position).user.getUserId()));
										App.getUserList().addAll(position + 1,
												sub);
										deviceAdapter.notifyDataSetChanged();
									}
									else
										requestDeviceList(
												App.getUserList().get(position).user.getUserId(),
												AppPreferences
														.getInstance()
														.getIdString(
																"SelectDevices",
																AppPreferences
																		.getInstance()
																		.getInt("SelectUserID")));
								}
							} else
								if(App.getUserList().get(position).user.isLoaded()){
									List<ListItem> sub = userDao
											.getSubUserNodes(App
													.getUserList()
													.get(position).user.getUserId());
									sub.addAll(deviceDao
											.getDeviceNodes(App.getUserList()
													.get(position).user.getUserId()));
									App.getUserList().addAll(sub);
									deviceAdapter.notifyDataSetChanged();
								}
								else
									requestDeviceList(App.getUserList()
											.get(position).user.getUserId(), AppPreferences
											.getInstance().getIdString("SelectDevices",
													AppPreferences.getInstance().getInt(
															"SelectUserID")));
						} else {
							// For a device row: tapping a selected device whose location is loaded
							// but off screen only pans to it and focuses it, then returns.
							// Otherwise the tap unticks it. Tapping an unselected device ticks it,
							// within the limit, and requests its location.
							boolean addingDevice;
							if (App.getUserList().get(position).selected) {
								if (devices.get(
										App.getUserList()
												.get(position).device.getDeviceId()) != null) {
									if (!map.isInView(
											devices.get(
													App.getUserList()
															.get(position).device
															.getDeviceId()).getLatitude(),
											devices.get(
													App.getUserList()
															.get(position).device
															.getDeviceId()).getLongitude(),
											mapContainer)) {
										map.moveCamera(
												devices.get(
														App.getUserList()
																.get(position).device
																.getDeviceId()).getLatitude(),
												devices.get(
														App.getUserList()
																.get(position).device
																.getDeviceId()).getLongitude(),
												map.getZoomLevel()<12.0F);
										AppPreferences
												.getInstance()
												.putInt(
														"SelectDeviceID",
														App.getUserList()
																.get(position).device
																.getDeviceId());
										fetchVipInfo();
										map.removeViewMarker(
												App.getUserList()
														.get(position).device
														.getDeviceId());
										map.removeDeviceMarker(
												App.getUserList()
														.get(position).device
														.getDeviceId());
										map.addViewMarker(
												devices.get(
														App.getUserList()
																.get(position).device
																.getDeviceId()).getLatitude(),
												devices.get(
														App.getUserList()
																.get(position).device
																.getDeviceId()).getLongitude(),
												createMarkerView(
														devices.get(App
																.getUserList()
																.get(position).device
																.getDeviceId())),
												String.valueOf(App
														.getUserList()
														.get(position).device.getDeviceId()),
												false);
										map.addDeviceMarker(
												devices.get(
														App.getUserList()
																.get(position).device
																.getDeviceId()).getLatitude(),
												devices.get(
														App.getUserList()
																.get(position).device
																.getDeviceId()).getLongitude(),
												iconForStatus(
														devices.get(
																App.getUserList()
																		.get(position).device
																		.getDeviceId())
																.getCarNowStatus(),
														devices.get(
																App.getUserList()
																		.get(position).device
																		.getDeviceId())
																.getCourse()),
												String.valueOf(App
														.getUserList()
														.get(position).device.getDeviceId()),
												false);
										map.showInfoWindow(AppPreferences.getInstance().getInt("SelectDeviceID"));
										updateDistanceText();
										return;
									}
								}
								// Unticking removes the device from the devices map and redraws
								// all markers without it. The camera moves only while locked to a
								// device.
								App.getUserList().get(position).device.setIsSelected("0");
								App.getUserList().get(position).selected = false;
								devices.remove(Integer.valueOf(App
										.getUserList().get(position).device.getDeviceId()));
								distanceView.setText(getResources().getString(R.string.distance));
								refreshMapMarkers(lockedToDevice);
								addingDevice = false;
							} else {
								// The limit is taken from the stored list's comma count:
								// "1,2,...,50" splits into 50 parts and blocks a new tick. An
								// empty list splits into one part.
								if (AppPreferences
										.getInstance()
										.getIdString(
												"SelectDevices",
												AppPreferences
														.getInstance()
														.getInt("SelectUserID"))
										.split(",").length >= 50) {
									ToastUtils.makeText(R.string.select_top).show();
									return;
								}
								// Devices whose status is "LoggedOff" cannot be ticked, and the
								// row stays unticked.
								if (App.getUserList().get(position).device.getCarNowStatus()
										.equals("LoggedOff")) {
									App.getUserList().get(position).device.setIsSelected("0");
									ToastUtils.makeText(R.string.LoggedOff).show();
									return;
								} else {
									App.getUserList().get(position).device.setIsSelected("1");
									addingDevice = true;
									App.getUserList().get(position).selected = true;
									requestLocation(App.getUserList()
											.get(position).device.getDeviceId());
									AppPreferences
											.getInstance()
											.putInt(
													"SelectDeviceID",
													App.getUserList()
															.get(position).device
															.getDeviceId());
									fetchVipInfo();
								}
							}

							// The new tick is written to the database before syncParentSelection
							// reads the parent's device and user rows back.
							ContentValues values = new ContentValues();
							values.put("IsSelected",
									addingDevice ? "1" : "0");
							deviceDao.updateDevice(App
									.getUserList().get(position).device.getDeviceId(), values);
							String savedDevices = AppPreferences
									.getInstance()
									.getIdString(
											"SelectDevices",
											AppPreferences
													.getInstance()
													.getInt(
															"SelectUserID"));
							// Builds the new stored list. Adding appends ",id". Removing rebuilds
							// the list without that id, so "3,7,9" minus 7 gives "3,9", and a
							// single stored id gives "". An empty list with an add gives just the
							// id.
							String newIds;

							if (!TextUtils.isEmpty(savedDevices)) {
								if (addingDevice)
									newIds = savedDevices + ","
											+ App.getUserList().get(position).device.getDeviceId();
								else {
									newIds = "";
									if (savedDevices.contains(",")) {
										String[] ids = savedDevices.split(",");
										for (int i = 0; i < ids.length; i++) {
											if (!ids[i].equals(String
													.valueOf(App.getUserList()
															.get(position).device.getDeviceId())))
												if (!TextUtils.isEmpty(newIds))
													newIds = newIds + ","
															+ ids[i];
												else
													newIds = newIds + ids[i];
										}
									}
								}
							} else
								newIds = String.valueOf(App.getUserList()
										.get(position).device.getDeviceId());
							AppPreferences.getInstance().putIdString(
									"SelectDevices",
									AppPreferences
											.getInstance()
											.getInt("SelectUserID"),
									newIds);
							// The request button is hidden after an untick and recomputed for the
							// new focus after a tick.
							updateRequestButton(!addingDevice);
							if (!TextUtils.isEmpty(newIds)) {
								clearSelectView.setTextColor(getResources()
										.getColor(R.drawable.text_col_blue_white));
							} else
								clearSelectView.setTextColor(getResources()
										.getColor(R.color.grey));
							// Updates ancestor rows' ticks up the tree before the list is redrawn.
							syncParentSelection(position);
							deviceAdapter.notifyDataSetChanged();
						}
					}
				});
		deviceListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// A long press on a device row opens More with that device's id in the
						// "DeviceID" extra. User rows ignore it, and the press is always consumed.
						if (App.getUserList().get(position).type != 0) {
							Intent intent = new Intent(activity, More.class);
							intent.putExtra("DeviceID", App.getUserList()
									.get(position).device.getDeviceId());
							startActivity(intent);
						}
						return true;
					}
				});
		// 定时刷新
		refreshTimer = new RefreshCountdownTimer(15 * 1000, 1000);
		refreshTimer.start();
		// The notification service is started here only when isEnabled() is false and the "IsNoti"
		// preference is on.
		if (!AppPreferences.getInstance().isEnabled())
			if (AppPreferences.getInstance().getBoolean(
					"IsNoti"))
				startService(new Intent(this, MService.class));
		// 注册未读消息广播
		registerUnreadReceiver();
		openMessageFromIntent();
		updateRequestButton(false);
		reserved();
		requestLocationPermissions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing resumed keeps pollLocations from sending after the screen is gone.
		resumed = false;
		unregisterUnreadReceiver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// With no drawer open, the first back press shows a toast and records the time; a
			// second press within 2000 ms finishes the screen and ends the process. With a drawer
			// open, back closes it. Back presses are always consumed.
			if (atRootLevel) {
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					ToastUtils.makeText(R.string.press_exit).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					finish();
					overridePendingTransition(R.anim.slide_up_in,
							R.anim.slide_down_out);
					System.exit(0);
					super.onBackPressed();
				}
			} else
				drawerLayout.closeDrawer(currentDrawer);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		// A long press locks the camera to the phone, once a fix exists, or to the focused device,
		// once its location is loaded. It swaps the three icons to show the lock and turns
		// gestures off.
		case R.id.btn_location_me:
			if (hasMyLocation) {
				lockedToMe = true;
				((ImageButton) findViewById(R.id.btn_location_me))
						.setImageResource(R.drawable.btn_lock);
				((ImageButton) findViewById(R.id.btn_location_device))
						.setImageResource(R.drawable.location_device_pressed);
				((ImageButton) findViewById(R.id.btn_location_md))
						.setImageResource(R.drawable.location_md_pressed);
				map.moveCamera(
						 myLatitude, myLongitude, map.getZoomLevel()<12.0F);
				map.setGesturesEnabled(false);
			}
			break;
		case R.id.btn_location_device:
			DeviceLocation device =devices.get(AppPreferences.getInstance().getInt("SelectDeviceID"));
			if (device!=null) {
				lockedToDevice = true;
				((ImageButton) findViewById(R.id.btn_location_me))
						.setImageResource(R.drawable.location_me_pressed);
				((ImageButton) findViewById(R.id.btn_location_device))
						.setImageResource(R.drawable.btn_lock);
				((ImageButton) findViewById(R.id.btn_location_md))
						.setImageResource(R.drawable.location_md_pressed);
				map.moveCamera(
						device.getLatitude(), device.getLongitude(),map.getZoomLevel() < 12.0F);
				map.setGesturesEnabled(false);
			}
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer is cancelled so nothing is polled while another screen is in front. onResume
		// restarts it.
		resumed = false;
		// Cancel refreshing when not in the main page
		refreshTimer.cancel();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The denial dialog appears when either of the first two permissions in the result is
		// denied. Confirm opens this app's system settings page in a new task.
		if (requestCode == permissionRequestCode
				&& ((grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
						|| (grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.location_permission_disable);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts(
							"package", getPackageName(), null));
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// resumed must be true before onFinish runs, or pollLocations would return without sending
		// the immediate request.
		resumed = true;
		// Start refreshing if in the main page
		refreshTimer.onFinish();
		refreshTitleAndUser();
		updateUnreadBadge();
		updateRequestButton(false);
		fetchVipInfo();
	}

	private void reserved() {
	}

	/**
	 * Holds one row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class DeviceItemHolder {
		TextView nameView;
		ImageView typeIcon, selectIcon, moreIcon;
		ImageButton refreshButton;
	}

	/**
	 * Renders App.getUserList() directly, so every change to that list needs notifyDataSetChanged.
	 * getItem and getItemId both return the position.
	 */
	private class DeviceListAdapter extends BaseAdapter {

		private Context context;

		public DeviceListAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			return App.getUserList().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DeviceItemHolder holder;
			if (convertView == null) {
				holder = new DeviceItemHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.device_list_item, parent,
						false);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.selectIcon = (ImageView) convertView
						.findViewById(R.id.iv_is_select);
				holder.typeIcon = (ImageView) convertView
						.findViewById(R.id.iv_type);
				holder.moreIcon = (ImageView) convertView
						.findViewById(R.id.iv_more);
				holder.refreshButton=(ImageButton) convertView.findViewById(R.id.btn_refresh);
				convertView.setTag(holder);
			} else
				holder = (DeviceItemHolder) convertView.getTag();
			// Recycled rows may come from the other row type, so the refresh icon is reset on
			// every bind.
			holder.refreshButton.setImageResource(R.drawable.btn_refresh_a);
			if (App.getUserList().get(position).type == 0) {
				holder.nameView.setText(EllipsisUtils
						.ellipsize(10, App.getUserList()
								.get(position).user.getUserName()));
				holder.nameView.setTextColor(getResources().getColor(
						R.color.white));
				holder.typeIcon
						.setImageResource(R.drawable.ic_user);
				// Indents by 50 pixels per tree level: a level-2 row gets 100 pixels of left
				// padding, and the other paddings are kept.
				holder.moreIcon.setPadding(App.getUserList().get(position).level
						* 50, holder.moreIcon.getPaddingTop(), holder.moreIcon
						.getPaddingEnd(), holder.moreIcon.getPaddingBottom());
				// A row counts as expanded when the next row is deeper, which picks the "open"
				// arrow.
				if (position != App.getUserList().size() - 1) {
					if (App.getUserList().get(position).level < App
							.getUserList().get(position + 1).level)
						holder.moreIcon
								.setImageResource(R.drawable.cb_more_pressed);
					else {
						holder.moreIcon
								.setImageResource(R.drawable.cb_more_normal);
					}
				} else
					holder.moreIcon
							.setImageResource(R.drawable.cb_more_normal);
				if (!App.getUserList().get(position).selected)
					holder.selectIcon
							.setImageResource(R.drawable.cb_square_null);
				else
					holder.selectIcon
							.setImageResource(R.drawable.cb_square_pressed);
				
				// Refreshing a user row collapses it first when it is expanded, then requests its
				// children. The requestUserList reply puts the row and its children back from the
				// fresh data. The listener uses the position it was bound at.
				holder.refreshButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (App.getUserList().get(position).type == 0) {
							if (position != App.getUserList().size() - 1) {
								if (App.getUserList().get(position).level < App
										.getUserList().get(position + 1).level) {
									collapseChildren(position);
									requestDeviceList(
											App.getUserList().get(position).user.getUserId(),
											AppPreferences
													.getInstance()
													.getIdString(
															"SelectDevices",
															AppPreferences
																	.getInstance()
																	.getInt("SelectUserID")));
								} else{
									requestDeviceList(
											App.getUserList().get(position).user.getUserId(),
											AppPreferences
													.getInstance()
													.getIdString(
															"SelectDevices",
															AppPreferences
																	.getInstance()
																	.getInt("SelectUserID")));
								}
							} else
								requestDeviceList(App.getUserList()
										.get(position).user.getUserId(), AppPreferences
										.getInstance().getIdString("SelectDevices",
												AppPreferences.getInstance().getInt(
														"SelectUserID")));
						}
					}
				});
			} else {
				// Device names are cut to 12 characters. Their icon and colour follow the status,
				// and any status other than Move or Stop is shown as offline.
				holder.nameView.setText(EllipsisUtils
						.ellipsize(12, App.getUserList()
								.get(position).device.getDeviceName()));
				if (App.getUserList().get(position).device.getCarNowStatus()
						.equals("Move")) {
					holder.typeIcon
							.setImageResource(R.drawable.ic_device_sport);
					holder.nameView.setTextColor(getResources().getColor(
							R.color.sport));
				} else if (App.getUserList().get(position).device
						.getCarNowStatus().equals("Stop")) {
					holder.typeIcon
							.setImageResource(R.drawable.ic_device_static);
					holder.nameView.setTextColor(getResources().getColor(
							R.color.stop));
				} else {
					holder.typeIcon
							.setImageResource(R.drawable.ic_device_offline);
					holder.nameView.setTextColor(getResources().getColor(
							R.color.offline));
				}
				holder.moreIcon
						.setImageResource(R.drawable.cb_more_null);
				holder.moreIcon.setPadding(App.getUserList().get(position).level
						* 50, holder.moreIcon.getPaddingTop(), holder.moreIcon
						.getPaddingEnd(), holder.moreIcon.getPaddingBottom());

				if (App.getUserList().get(position).selected)
					holder.selectIcon
							.setImageResource(R.drawable.cb_is_select_pressed);
				else
					holder.selectIcon
							.setImageResource(R.drawable.cb_square_normal);
				holder.refreshButton.setImageResource(R.drawable.ic_null);
			}
			return convertView;
		}
	}
	/**
	 * Keeps atRootLevel and drawerOpened matched to the drawer however it is opened or closed,
	 * including by dragging. Opening the left drawer also refreshes the list.
	 */
	private class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {
        @Override
        public void onDrawerClosed(View view) {
            atRootLevel = true;
            if (view == leftDrawer)
                drawerOpened = false;
        }

        @Override
        public void onDrawerOpened(View view) {
            atRootLevel = false;
            if (view == leftDrawer) {
                drawerOpened = true;
                deviceAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDrawerSlide(View view, float slideOffset) {
		}
	}

	/**
	 * Below Android M it asks for nothing. Below Android 13 it asks only for fine location when
	 * either location permission is missing. From Android 13 it asks for both location permissions
	 * and for notifications when any of the three is missing.
	 */
	private void requestLocationPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, permissionRequestCode);
			}
		}
		else {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.POST_NOTIFICATIONS }, permissionRequestCode);
			}
		}
	}

	/**
	 * Counts down 15 seconds. Each finish polls and starts the count again, so polling repeats
	 * until cancel is called in onPause.
	 */
	class RefreshCountdownTimer extends CountDownTimer {

		public RefreshCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			pollLocations();
			// refreshTimer is this same instance, so the countdown restarts from the full 15
			// seconds.
			refreshTimer.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			DecimalFormat format = new DecimalFormat("00");
			// Shows the whole seconds left with two digits: 14999 ms gives "14" and 5000 ms gives
			// "05".
			timerView.setText(format.format(millisUntilFinished / 1000));
		}
	};

	/**
	 * Sends the whole stored id list in a single GetLocationList request. It is skipped while
	 * paused or when nothing is selected, and the reply is handled in the requestLocationList
	 * branch.
	 */
	private void pollLocations() {
		if (!resumed)
			return;
		if (TextUtils.isEmpty(AppPreferences
				.getInstance().getIdString("SelectDevices",
						AppPreferences.getInstance().getInt(
								"SelectUserID"))))
			return;
		WebServiceClient client = new WebServiceClient(activity, requestLocationList, false, "GetLocationList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		params.put("password",
				AppPreferences.getInstance().getString("LoginPwd"));
		params.put(
				"deviceIds",
				AppPreferences.getInstance().getIdString("SelectDevices",
						AppPreferences.getInstance().getInt("SelectUserID")));
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		params.put("mapType", AppPreferences.getInstance().getString("MapType"));
		params.put("language", Locale.getDefault().toString());
		client.addListener(this);
		client.execute(params);
	}

	private void selectStoredDevices() {
		DeviceLocation device;
		String ids = AppPreferences.getInstance().getIdString("SelectDevices",
				AppPreferences.getInstance().getInt("SelectUserID"));
		if (TextUtils.isEmpty(ids))
			return;
		// With several ids, focus moves to the next id in the list that has a loaded location, and
		// that device's markers are redrawn. With a single id, that id is focused even if its
		// location has not yet arrived.
		if (ids.contains(",")) {
			device = nextDeviceInRotation(ids.split(","), null);
			// None of the selected devices' locations has arrived yet: there is none to show.
			if (device == null)
				return;
			AppPreferences.getInstance().putInt("SelectDeviceID",
					device.getDeviceId());
			fetchVipInfo();
			updateRequestButton(false);
			map.removeViewMarker(device.getDeviceId());
			map.removeDeviceMarker(device.getDeviceId());
			map.addViewMarker(device.getLatitude(),
					device.getLongitude(), createMarkerView(device), String.valueOf(device.getDeviceId()), false);
			map.addDeviceMarker(device.getLatitude(), device.getLongitude(), iconForStatus(device.getCarNowStatus(),
					device.getCourse()), String.valueOf(device.getDeviceId()), false);
		} else {
			device = devices.get(Integer.valueOf(ids));
			AppPreferences.getInstance().putInt("SelectDeviceID",
					Integer.valueOf(ids));
			fetchVipInfo();
			updateRequestButton(false);
		}
		updateDistanceText();
		// The camera move and the info window wait until the focused device has a loaded location.
		if (device != null) {
			map.moveCamera(device.getLatitude(), device.getLongitude(),
					map.getZoomLevel() < 12.0F);
			if (followSelected)
				map.showInfoWindow(AppPreferences.getInstance().getInt("SelectDeviceID"));
		}
	}

	/**
	 * Requests VIP flags only when the focused device differs from the last one requested. The
	 * reply has its own listener, so it never reaches this activity's onResult. With state 0 it
	 * stores IsVIP, VIPAddress and VIPUpload, which resolveAddress reads. lastDeviceId is updated
	 * before the reply, so the same device is not asked for again.
	 */
	private void fetchVipInfo() {
		if (lastDeviceId != AppPreferences.getInstance().getInt("SelectDeviceID")) {
			lastDeviceId = AppPreferences.getInstance().getInt(
					"SelectDeviceID");
			WebServiceClient clientVip = new WebServiceClient(this, 0, false, "GetVIPInfo");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("LoginName",
					AppPreferences.getInstance().getString("LoginName"));
			params.put("Password",
					AppPreferences.getInstance().getString("LoginPwd"));
			params.put("LoginType", AppPreferences.getInstance().getInt("LoginMode"));
			params.put("DeviceId", AppPreferences.getInstance().getInt("SelectDeviceID"));
			clientVip.addListener(new WebServiceClient.ResultListener() {

				@Override
				public void onResult(String method, int caller, String result) {
					JSONObject json;
					try {
						json = new JSONObject(result);
						if (json.getInt("state") == 0) {
							AppPreferences.getInstance().putBoolean("IsVIP",
									Integer.parseInt(json.getString("IsVIP")) == 1);
							AppPreferences.getInstance().putInt("VIPAddress",
									Integer.parseInt(json.getString("VIPAddress")));
							AppPreferences.getInstance().putInt("VIPUpload",
									Integer.parseInt(json.getString("VIPUpload")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			clientVip.execute(params);
		}
	}

	/**
	 * Rebuilds infoText for the given device in this order: name, status, optional status line,
	 * time, speed, direction and address. A stop or offline status appends the formatted stop
	 * duration when CarStopTime is not zero. Speed appears only while moving with a non-zero
	 * value. A missing address shows the no_data text.
	 */
	private void updateInfoWindow(DeviceLocation device) {
		inflateInfoWindow();
		if (!TextUtils.isEmpty(infoText)) {
			if (!TextUtils.isEmpty(device.getAddress()))
				infoView.setText(infoText
						+ getResources().getString(
								R.string.address)
						+ getResources().getString(
								R.string.mh) + device.getAddress());
			else
				infoView.setText(infoText
						+ getResources().getString(
								R.string.address)
						+ getResources().getString(
								R.string.mh)
						+ getResources().getString(
								R.string.no_data));
		}
		// At most one of the eight course names matches; an unknown course gives an empty
		// direction.
		String direction = (device.getCourse().equals("due north") ? getResources().getText(
				R.string.due_north).toString() : "")
				+ (device.getCourse().equals("northeast") ? getResources().getText(
						R.string.northeast).toString() : "")
				+ (device.getCourse().equals("due east") ? getResources().getText(
						R.string.due_east).toString() : "")
				+ (device.getCourse().equals("southeast") ? getResources().getText(
						R.string.southeast).toString() : "")
				+ (device.getCourse().equals("due south") ? getResources().getText(
						R.string.due_south).toString() : "")
				+ (device.getCourse().equals("southwest") ? getResources().getText(
						R.string.southwest).toString() : "")
				+ (device.getCourse().equals("due west") ? getResources().getText(
						R.string.due_west).toString() : "")
				+ (device.getCourse().equals("northwest") ? getResources().getText(
						R.string.northwest).toString() : "");
		String state = "";
		if (device.getCarNowStatus().equals("Offline")) {
			state = getResources().getText(R.string.Offline).toString();
			if(Double.valueOf(device.getCarStopTime())!=0)
				state+="("+TimeUtils.formatDuration(Double.valueOf(device.getCarStopTime()))+")";
		}
		else if (device.getCarNowStatus().equals("Move"))
			state = getResources().getText(R.string.Move).toString();
		else if (device.getCarNowStatus().equals("Stop")){
			state = getResources().getText(R.string.Stop).toString();
			if(Double.valueOf(device.getCarStopTime())!=0)
				state+="("+TimeUtils.formatDuration(Double.valueOf(device.getCarStopTime()))+")";
		}
		else if (device.getCarNowStatus().equals("LoggedOff"))
			state = getResources().getText(R.string.LoggedOff).toString();
		else if (device.getCarNowStatus().equals("Arrears"))
			state = getResources().getText(R.string.Arrears).toString();
		infoText = device.getDeviceName() + "\n"
				+ getResources().getString(R.string.status)
				+ getResources().getString(R.string.mh) + state + "\n";
		if (!TextUtils.isEmpty(device.getStatus()))
			infoText += device.getStatus() + "\n";
		infoText += getResources().getString(R.string.time)
				+ getResources().getString(R.string.mh)
				+ TimeUtils.formatTime(
						device.getDeviceUtcDate()) + "\n";
		if (device.getCarNowStatus().equals("Move") && Float.valueOf(device.getSpeed()) != 0)
			infoText += getResources().getString(R.string.speed)
					+ getResources().getString(R.string.mh) + device.getSpeed()
					+ "km/h\n";
		infoText += getResources().getString(R.string.direction)
				+ getResources().getString(R.string.mh) + direction + "\n";
		if (TextUtils.isEmpty(device.getAddress()))
			infoView.setText(infoText
					+ getResources().getString(R.string.address)
					+ getResources().getString(R.string.mh)
					+ getResources().getString(R.string.no_data));
		else
			infoView.setText(infoText
					+ getResources().getString(R.string.address)
					+ getResources().getString(R.string.mh)
					+ device.getAddress());
	}

	/**
	 * Opens any app that handles a geo URI, for example "geo:22.5,114.1" built from OLat and OLng.
	 * If no such app is installed, a toast asks the user to install one.
	 */
	private void openNavigation(DeviceLocation device) {
		if (device == null)
			return;
		try {
			Uri uri = Uri
					.parse("geo:" + device.getOLat() + "," + device.getOLng());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (ActivityNotFoundException e) {
			ToastUtils.makeText(R.string.install_navi_first).show();
		}
	}

	/**
	 * The request button shows only when reset is false, a selection is stored, and the focused
	 * device's row in the device table has ShowDW equal to 1. Every other case hides it.
	 */
	private void updateRequestButton(boolean reset) {
		if (reset) {
			findViewById(R.id.btn_request_location).setVisibility(View.GONE);
		} else if (!TextUtils.isEmpty(AppPreferences.getInstance().getIdString(
				"SelectDevices",
				AppPreferences.getInstance()
						.getInt("SelectUserID"))))
        {
			Device d = deviceDao
					.getDevice(AppPreferences.getInstance().getInt("SelectDeviceID"));
			if(d!=null)
                if (d.getShowDW() == 1)
                    findViewById(R.id.btn_request_location).setVisibility(View.VISIBLE);
                else
					findViewById(R.id.btn_request_location).setVisibility(View.GONE);
			else
				findViewById(R.id.btn_request_location).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_request_location).setVisibility(View.GONE);
		}
	}

	/**
	 * Clears every overlay, re-adds the phone marker, then draws a label marker and an icon marker
	 * for each loaded device. For the focused device it also shows the info window when following,
	 * updates the distance, and moves the camera when adjustCamera is true, zooming according to
	 * firstLocation.
	 */
	private void refreshMapMarkers(boolean adjustCamera) {
		map.clearOverlays();
		if (hasMyLocation)
			map.addMyLocationMarker(myLatitude,
					myLongitude, R.drawable.phone_point,
					getResources().getString(R.string.my_location), false);
		Iterator<Map.Entry<Integer, DeviceLocation>> it = devices.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, DeviceLocation> entry = it.next();
			DeviceLocation device = entry.getValue();
			map.addViewMarker(
					device.getLatitude(), device.getLongitude(), createMarkerView(device),	String.valueOf(device.getDeviceId()), false);
			map.addDeviceMarker(
					device.getLatitude(),
					device.getLongitude(),
					iconForStatus(device.getCarNowStatus(), device.getCourse()),
					String.valueOf(device.getDeviceId()), false);

			if (device.getDeviceId() == AppPreferences.getInstance().getInt(
					"SelectDeviceID")) {
				if (followSelected)
					map.showInfoWindow(
							AppPreferences.getInstance().getInt(
									"SelectDeviceID"));
				updateDistanceText();
				if (adjustCamera) {
					map.moveCamera(
							device.getLatitude(), device.getLongitude(), firstLocation);
				}
			}
			else {
				map.addViewMarker(device.getLatitude(), device.getLongitude(), createMarkerView(device),String.valueOf(device.getDeviceId()),false);
				map.addDeviceMarker(device.getLatitude(), device.getLongitude(),
						iconForStatus(device.getCarNowStatus(),device.getCourse()), String.valueOf(device.getDeviceId()),false);
			}
			if (devices
					.get(AppPreferences.getInstance().getInt("SelectDeviceID")) != null) {
				map.addViewMarker(
						devices.get(AppPreferences.getInstance().getInt("SelectDeviceID")).getLatitude(),
						devices.get(AppPreferences.getInstance().getInt("SelectDeviceID")).getLongitude(),
						createMarkerView(devices.get(AppPreferences.getInstance().getInt("SelectDeviceID"))),
						String.valueOf(AppPreferences.getInstance().getInt("SelectDeviceID")),
						false);
				map.addDeviceMarker(
						devices.get(AppPreferences.getInstance().getInt("SelectDeviceID")).getLatitude(),
						devices.get(AppPreferences.getInstance().getInt("SelectDeviceID")).getLongitude(),
						iconForStatus(
								devices.get(AppPreferences.getInstance().getInt("SelectDeviceID")).getCarNowStatus(),
								devices.get(AppPreferences.getInstance().getInt("SelectDeviceID")).getCourse()),
						String.valueOf(AppPreferences.getInstance().getInt("SelectDeviceID")), false);
			}
		}
	}

	/**
	 * Sends a command to the focused device. tag becomes commandType and cmd becomes commandParam.
	 */
	private void sendCommand(String tag, String cmd, int type) {
		WebServiceClient client = new WebServiceClient(activity,	requestCommand, true, "SendCommand");
		HashMap<String, Object> params = new HashMap<>();
		params.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		params.put("password",
				AppPreferences.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		params.put("deviceId", AppPreferences.getInstance().getInt("SelectDeviceID"));
		params.put("commandType", tag);
		params.put("commandParam",cmd);
		client.addListener(this);
		client.execute(params);
	}

	/**
	 * A parent user is ticked when any of its devices, or failing that any of its sub-users, is
	 * ticked in the database. The parent row is looked for only above position, and the rule is
	 * applied again from that row upward. The chain stops at a row whose parent is not in userDao.
	 * Example: unticking the last ticked device under user 12 sets 12 to "0" unless a sub-user of
	 * 12 is ticked.
	 */
	private void syncParentSelection(int position) {
		if (userDao.exists(App.getUserList().get(position).parentId)) {
			List<ListItem> sub = deviceDao
					.getDeviceNodes(App.getUserList().get(position).parentId);
			String value = "0";
			for (int i = 0; i < sub.size(); i++)
				if (sub.get(i).selected) {
					value = "1";
					break;
				}
			if (value.equals("0")) {
				List<ListItem> subUsers = userDao
						.getSubUserNodes(App.getUserList().get(position).parentId);
				for (int i = 0; i < subUsers.size(); i++)
					if (subUsers.get(i).selected) {
						value = "1";
						break;
					}
			}
			for (int i = 0; i < position; i++)
				if (App.getUserList().get(i).type == 0
						&& App.getUserList().get(i).user.getUserId() == App
								.getUserList().get(position).parentId) {
					ContentValues values = new ContentValues();
					values.put("IsSelected", value);
					userDao.updateUser(App.getUserList().get(position).parentId,
							values);
					App.getUserList().get(i).selected = value.equals("1");
					App.getUserList().get(i).user.setIsSelected(value);
					syncParentSelection(i);
					break;
				}
		}
	}

	/**
	 * Restyles the title bar from the app style and greys the clear label when nothing is
	 * selected. It shows the user name cut to 8 characters and copies that name into the first
	 * tree row when that row is the logged-in user.
	 */
	private void refreshTitleAndUser() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
		if (!TextUtils.isEmpty(AppPreferences.getInstance().getIdString("SelectDevices", AppPreferences
				.getInstance().getInt("SelectUserID")))) {
			clearSelectView.setTextColor(getResources().getColor(R.drawable.text_col_blue_white));

		} else
			clearSelectView.setTextColor(getResources().getColor(R.color.grey));
		userNameView.setText(EllipsisUtils.ellipsize(8, userDao.getUser(AppPreferences.getInstance().getInt("SelectUserID")).getUserName()));
		for (int i = 0; i < App.getUserList().size(); i++) {
			if (AppPreferences.getInstance().getInt("SelectUserID") == App
					.getUserList().get(0).user.getUserId()) {
				App.getUserList().get(0).user
						.setUserName(userNameView.getText().toString().trim());
				deviceAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Reads the unread count for the current user. 0 or less hides the badge, 1 to 99 shows the
	 * number, and 150 shows "99+".
	 */
	private void updateUnreadBadge() {
		if (AppPreferences.getInstance().getLoginInt("UnReadMsg", AppPreferences
				.getInstance().getInt("SelectUserID")) > 0) {
			if (AppPreferences.getInstance().getLoginInt("UnReadMsg", AppPreferences
					.getInstance().getInt("SelectUserID")) > 99) {
				unreadView.setText("99+");
			} else
				unreadView
						.setText(String.valueOf(AppPreferences.getInstance().getLoginInt("UnReadMsg",
								AppPreferences.getInstance().getInt("SelectUserID"))));
			unreadView.setVisibility(View.VISIBLE);
		} else
			unreadView.setVisibility(View.GONE);
	}

	private void unregisterUnreadReceiver() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the empty catch absorbs that.
			unregisterReceiver(unreadReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the rows right after position whose parentId is this user's id, stopping at the
	 * first row with another parent. Sub-user rows have their own children removed first by
	 * recursion. The i-- keeps the index on the row that slid into the freed slot. Example: rows
	 * A, B (child of A), d1 (child of B), d2 (child of A): collapsing A removes d1, then B, then
	 * d2.
	 */
	private void collapseChildren(int position) {
		for (int i = position + 1; i < App.getUserList().size()
				&& App.getUserList().get(i).parentId == App
						.getUserList().get(position).user.getUserId(); i++) {
			if (App.getUserList().get(i).type == 0)
				collapseChildren(i);
			App.getUserList().remove(i);
			i--;
		}
	}

	private void initMap() {
		map= new YWMap();
		Bundle b=new Bundle();
		b.putString("key", "");
		map.setArguments(b);
		FragmentManager manager = getSupportFragmentManager();
		// commit() schedules the fragment transaction rather than running it at once; setup that
		// needs a ready map waits in OnMapCreateListener.
		manager.beginTransaction().replace(R.id.content_frame, map).commit();
	}
	
	/**
	 * Rebuilds and, when following, reopens the focused device's info window. Any exception is
	 * printed instead of being thrown, including the one raised when the focused device has no
	 * entry in devices.
	 */
	private Handler addressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				updateInfoWindow(devices
				.get(AppPreferences.getInstance().getInt("SelectDeviceID")));
				if(followSelected)
					map.showInfoWindow(AppPreferences.getInstance().getInt("SelectDeviceID"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
