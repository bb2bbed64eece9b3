/*
 * Shows one tracked device on a map and keeps it current. A countdown timer calls requestLocation
 * every uploadInterval seconds while the activity is resumed, and onResult routes each web-service
 * reply by its task id. A location reply rebuilds the device record, extends the in-memory track,
 * and redraws the device marker, track and phone marker. It also starts an address lookup when the
 * position changed. The address comes from a web service or from the map's reverse geocoder
 * through addressHandler, and is appended to infoHeader in the info window.
 */
package com.yw.acsh;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.yw.acsh.service.MService;
import com.yw.acsh2.R;
import com.yw.maputils.YWMap;
import com.yw.model.YWLatLng;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import dao.ConnectionClient;
import db.LastLocationQuery;

import org.json.JSONException;
import org.json.JSONObject;

import model.Device;
import model.DeviceLocation;

import app.common.AppPreferences;
import app.common.TimeUtils;
import app.common.WebServiceClient;
import app.common.WebServiceClient.ResultListener;

import widget.ConfirmDialog;
import ui.DeviceMenuDialog;
import widget.ToastUtils;

/**
 * Receives its own clicks, long clicks and web-service results; the map fragment and refresh timer
 * are created in onCreate and used by all the handlers below.
 */
public class MainDevice extends BaseFragmentActivity implements
		OnClickListener, ResultListener, OnLongClickListener {
	private Activity activity;
	private YWMap map;
	private TextView titleView;
	private TextView unreadView;
	private boolean resumed;
	private long lastBackPress;
	/**
	 * Comes from the DeviceID intent extra, or the saved SelectDeviceID when the extra is absent
	 * (-1); requests, unread counts and share links are all keyed by it.
	 */
	private int deviceId;
	private TextView infoView;
	private View infoWindowView;
	private Button historyButton;
	private Button fenceButton;
	private Button moreButton;
	/**
	 * True until the first location reply has moved the camera; after that the camera follows the
	 * device only while lockedToDevice is set.
	 */
	private boolean firstFix = true;
	/**
	 * Positions received during this activity's life, in arrival order, with back-to-back repeats
	 * dropped by addTrackPoint; drawn as one polyline.
	 */
	private List<YWLatLng> trackPoints = new ArrayList<YWLatLng>();
	private TextView distanceView;
	/**
	 * Set by long-pressing the my-location button; while true, each phone fix recentres the camera
	 * and map gestures stay off until a short click on that button clears it.
	 */
	boolean lockedToMe;
	/**
	 * Set by long-pressing the device button; while true, each location reply moves the camera to
	 * the device, and a short click on that button clears it.
	 */
	boolean lockedToDevice;
	/**
	 * False until the map reports the first phone fix; the my-location and distance buttons do
	 * nothing before then.
	 */
	private boolean hasMyLocation;
	private double myLat;
	private double myLng;
	/**
	 * Toggled by the distance button; while true, every device reply and phone fix redraws the
	 * phone-to-device line and the distance text.
	 */
	private boolean showDistance;
	/**
	 * Starts true so the first location reply opens the info window; afterwards it takes the value
	 * returned by the marker-click listener.
	 */
	private boolean popInfoWindow = true;
	DeviceMenuDialog menuDialog;
	private CheckBox mapTypeCheckBox;
	/**
	 * Latest successful location reply, replaced by a new object on each one; null until the first
	 * arrives, which is why the click handlers check it.
	 */
	private DeviceLocation device;
	/**
	 * Device record read once in onCreate; its ShowDW flag and its name (used in the share
	 * message) come from here, not from the live location.
	 */
	private Device deviceConfig;
	/**
	 * Last resolved address text; reused for a reply whose position hasn't changed, so no new
	 * lookup is made for it.
	 */
	String address;
	/**
	 * Info-window text without the address line, built by refreshInfoText so the address paths can
	 * append their result to it.
	 */
	String infoHeader;
	private int permissionRequestCode=1;
	/**
	 * Redraws the unread badge whenever the unread-message broadcast arrives; registered in
	 * onCreate and removed in onDestroy.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
		public void onReceive(android.content.Context context,
				android.content.Intent intent) {
			refreshUnreadBadge();
		};
	};

	/**
	 * Position of the last reply that started an address lookup; onResult compares each new fix
	 * with it to skip lookups for a device that hasn't moved.
	 */
	YWLatLng lastLatLng = new YWLatLng();

	/**
	 * Appends the location unless it equals the last stored point in both coordinates. Example:
	 * fixes A, A, B, A store A, B, A, since only back-to-back repeats are dropped.
	 */
	private void addTrackPoint(DeviceLocation location) {
		if (trackPoints != null && trackPoints.size() > 0) {
			if (location.getLatitude() != trackPoints.get(trackPoints.size() - 1).latitude
					|| location.getLongitude() != trackPoints.get(
							trackPoints.size() - 1).longitude) {
				trackPoints.add(new YWLatLng(location.getLatitude(), location
						.getLongitude()));
			}
		} else {
			trackPoints.add(new YWLatLng(location.getLatitude(), location
					.getLongitude()));
		}
	}

	/**
	 * A polyline needs at least two points, so nothing is drawn until the device has reported two
	 * different positions.
	 */
	private void drawTrack() {
		if (trackPoints != null && trackPoints.size() > 1) {
			map.drawPolyline(trackPoints, null);
		}
	}

	private void initNothing() {
	}

	/**
	 * Any type extra other than -1, including 0, opens the message centre on top of this screen.
	 */
	private void openMsgCenterIfNeeded() {
		if (getIntent().getIntExtra("type", -1) != -1) {
			startActivity(new Intent(activity, MsgCenter.class));
		}
	}

	/**
	 * Receives the map reverse-geocoder result. The address is stored on device at once, but the
	 * screen update is posted to addressHandler, and only when the result still belongs to this
	 * screen's deviceId.
	 */
	YWMap.OnAddressListener addressCallback = new YWMap.OnAddressListener() {
		@Override
		public void onAddress(String address) {
			device.setAddress(address.trim());
			if (device.getDeviceId() == deviceId) {
				Message addressMsg = new Message();
				addressMsg.obj = address;
				addressHandler.sendMessage(addressMsg);
			}
		}
	};

	/**
	 * Picks a marker drawable from status and one of eight course names: Move gives the moving
	 * set, Stop the static set, and any other status the offline set. Example: ("Stop",
	 * "southwest") returns m_static_sw.
	 */
	private int iconForStatus(String status, String course) {
		if (status.equals("Move")) {
			if (course.equals("due north"))
				return R.drawable.m_sport_n;
			else if (course.equals("northeast"))
				return R.drawable.m_sport_ne;
			else if (course.equals("due east"))
				return R.drawable.m_sport_e;
			else if (course.equals("southeast"))
				return R.drawable.m_sport_se;
			else if (course.equals("due south"))
				return R.drawable.m_sport_s;
			else if (course.equals("southwest"))
				return R.drawable.m_sport_sw;
			else if (course.equals("due west"))
				return R.drawable.m_sport_w;
			else if (course.equals("northwest"))
				return R.drawable.m_sport_nw;
		} else if (status.equals("Stop")) {
			if (course.equals("due north"))
				return R.drawable.m_static_n;
			else if (course.equals("northeast"))
				return R.drawable.m_static_ne;
			else if (course.equals("due east"))
				return R.drawable.m_static_e;
			else if (course.equals("southeast"))
				return R.drawable.m_static_se;
			else if (course.equals("due south"))
				return R.drawable.m_static_s;
			else if (course.equals("southwest"))
				return R.drawable.m_static_sw;
			else if (course.equals("due west"))
				return R.drawable.m_static_w;
			else if (course.equals("northwest"))
				return R.drawable.m_static_nw;
		} else {
			if (course.equals("due north"))
				return R.drawable.m_offline_n;
			else if (course.equals("northeast"))
				return R.drawable.m_offline_ne;
			else if (course.equals("due east"))
				return R.drawable.m_offline_e;
			else if (course.equals("southeast"))
				return R.drawable.m_offline_se;
			else if (course.equals("due south"))
				return R.drawable.m_offline_s;
			else if (course.equals("southwest"))
				return R.drawable.m_offline_sw;
			else if (course.equals("due west"))
				return R.drawable.m_offline_w;
			else if (course.equals("northwest"))
				return R.drawable.m_offline_nw;
		}
		// Reached when the course matches none of the eight names in the chosen branch, for
		// example "north".
		return R.drawable.point;
	}

	/**
	 * Cancels any open menu before creating a new one so only one is shown; each of the three
	 * buttons closes the menu before starting its screen.
	 */
	private void showMenu() {
		if (menuDialog != null) {
			menuDialog.cancel();
		}
		menuDialog = new DeviceMenuDialog(activity, device.getDeviceName());
		menuDialog.show();
		menuDialog.firstButton.setText(R.string.History);
		menuDialog.secondButton.setText(R.string.Geofence);
		menuDialog.thirdButton.setText(R.string.moreThan);
		menuDialog.firstButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menuDialog.cancel();
				startActivity(new Intent(activity, HistoryTrack.class));
			}
		});
		menuDialog.secondButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menuDialog.cancel();
				startActivity(new Intent(activity, Fence.class));
			}
		});
		menuDialog.thirdButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menuDialog.cancel();
				startActivity(new Intent(activity, More.class));
			}
		});
	}

	/**
	 * Inflates a new info-window view and binds infoView and the three buttons to it. LoginMode 2
	 * hides the button row and divider. Otherwise map type 3 hides the row but keeps its space and
	 * shows the tap hint, which matches the info-window click listener that onCreate sets for that
	 * map type.
	 */
	private void initInfoWindow() {
		infoWindowView = activity.getLayoutInflater().inflate(
				R.layout.main_info_window, null);
		infoView = (TextView) infoWindowView.findViewById(R.id.tv_content);
		historyButton = (Button) infoWindowView.findViewById(R.id.btn_history);
		fenceButton = (Button) infoWindowView.findViewById(R.id.btn_fence);
		moreButton = (Button) infoWindowView.findViewById(R.id.btn_more);
		historyButton.setOnClickListener(this);
		fenceButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);

		if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
			infoWindowView.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
			infoWindowView.findViewById(R.id.v_line).setVisibility(View.GONE);
		} else {
			if (AppPreferences.getInstance().getInt("MapTypeInt") == 3) {
				infoWindowView.findViewById(R.id.ll_bottom).setVisibility(View.INVISIBLE);
				infoWindowView.findViewById(R.id.tv_click_me).setVisibility(View.VISIBLE);
			}
		}
	}

	private void registerUnreadReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				"ACSH2.BrodcastForUnreadMsg");
		// Priority 5 sets this receiver's place among ordered-broadcast receivers for the same
		// action.
		intentFilter.setPriority(5);
		registerReceiver(unreadReceiver, intentFilter);
	}

	private void unregisterUnreadReceiver() {
		// unregisterReceiver throws IllegalArgumentException when the receiver isn't registered;
		// any exception is swallowed here so onDestroy carries on.
		try {
			unregisterReceiver(unreadReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Colours the title bar from the app-wide style; run in onCreate and again on every resume, so
	 * a style chosen on another screen shows on return.
	 */
	private void applyTitleTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(
				App.getInstance().getStyle().getBackgroundColor());
	}

	/**
	 * Runtime permissions start at API 23, so earlier versions return at once. Below API 33 it
	 * returns when both location permissions are held and otherwise asks for fine location. From
	 * API 33 notification permission is also required, and all three are asked for together.
	 */
	private void requestLocationPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				return;
			}
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
		} else {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				return;
			}
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.POST_NOTIFICATIONS}, permissionRequestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for any other request code are ignored.
		if (requestCode == permissionRequestCode) {
			// An empty result means the request was interrupted, so no dialog is shown.
			if (grantResults.length == 0) {
				return;
			}
			// below API 33 only one permission is requested
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& (grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
				return;
			}
			// On refusal, offers to open this app's system details page so the user can grant
			// location there.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.location_permission_disable);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * One countdown per refresh cycle: onTick shows the seconds left, and onFinish fetches the
	 * location and starts the timer again, so the cycle repeats until onPause cancels it.
	 */
	class RefreshTimer extends CountDownTimer {
		public RefreshTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// onResume, tv_timer and tv_click_refresh also call onFinish directly, to fetch at
			// once and restart the countdown.
			requestLocation();
			refreshTimer.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Example: 9,400 ms left gives 9 after integer division, shown as "09".
			DecimalFormat df = new DecimalFormat("00");
			timerView.setText(df.format(millisUntilFinished / 1000));
		}
	}

	/**
	 * Rebuilds the info window from the current device. It re-inflates the view and maps the
	 * course to a localized direction, which is empty for an unknown course. It then builds
	 * infoHeader line by line and appends the address line.
	 */
	private void refreshInfoText() {
		initInfoWindow();
		String dir = device.getCourse().equals("due north") ? getResources()
				.getText(R.string.due_north).toString() : device.getCourse()
				.equals("northeast") ? getResources()
				.getText(R.string.northeast).toString() : device.getCourse()
				.equals("due east") ? getResources()
				.getText(R.string.due_east).toString() : device.getCourse()
				.equals("southeast") ? getResources()
				.getText(R.string.southeast).toString() : device.getCourse()
				.equals("due south") ? getResources()
				.getText(R.string.due_south).toString() : device.getCourse()
				.equals("southwest") ? getResources()
				.getText(R.string.southwest).toString() : device.getCourse()
				.equals("due west") ? getResources()
				.getText(R.string.due_west).toString() : device.getCourse()
				.equals("northwest") ? getResources()
				.getText(R.string.northwest).toString() : "";
		// Offline and Stop add the stop duration in brackets when CarStopTime is non-zero; Move,
		// LoggedOff and Arrears show the label alone; any other value leaves the status empty.
		String status = "";
		if (device.getCarNowStatus().equals("Offline")) {
			status = getResources().getText(R.string.Offline).toString();
			// A CarStopTime of "0" or "0.0" compares equal to 0 and leaves out the bracketed
			// duration.
			if (Double.valueOf(device.getCarStopTime()) != 0) {
				status += "("
						+ TimeUtils.formatDuration(Double.valueOf(device
								.getCarStopTime())) + ")";
			}
		} else {
			if (device.getCarNowStatus().equals("Move")) {
				status = getResources().getText(R.string.Move).toString();
			} else if (device.getCarNowStatus().equals("Stop")) {
				status = getResources().getText(R.string.Stop).toString();
				if (Double.valueOf(device.getCarStopTime()) != 0) {
					status += "("
							+ TimeUtils.formatDuration(Double.valueOf(device
									.getCarStopTime())) + ")";
				}
			} else if (device.getCarNowStatus().equals("LoggedOff")) {
				status = getResources().getText(R.string.LoggedOff).toString();
			} else if (device.getCarNowStatus().equals("Arrears")) {
				status = getResources().getText(R.string.Arrears).toString();
			}
		}
		infoHeader = device.getDeviceName() + "\n"
				+ getResources().getString(R.string.status)
				+ getResources().getString(R.string.mh) + status + "\n";
		// The device's free-text status line is added only when it is non-empty.
		if (!TextUtils.isEmpty(device.getStatus())) {
			infoHeader += device.getStatus() + "\n";
		}
		infoHeader += getResources().getString(R.string.time)
				+ getResources().getString(R.string.mh)
				+ TimeUtils.formatTime(device.getDeviceUtcDate()) + "\n";
		// Speed appears only for a moving device with non-zero speed; Move with speed "0" prints
		// no speed line.
		if (device.getCarNowStatus().equals("Move")
				&& Float.valueOf(device.getSpeed()) != 0) {
			infoHeader += getResources().getString(R.string.speed)
					+ getResources().getString(R.string.mh)
					+ device.getSpeed() + "km/h" + "\n";
		}
		infoHeader += getResources().getString(R.string.direction)
				+ getResources().getString(R.string.mh) + dir + "\n";
		// With no address on device the line reads no_data; otherwise the last resolved address
		// field is shown.
		if (TextUtils.isEmpty(device.getAddress())) {
			infoView.setText(infoHeader
					+ getResources().getString(R.string.address)
					+ getResources().getString(R.string.mh)
					+ getResources().getString(R.string.no_data));
		} else {
			infoView.setText(infoHeader
					+ getResources().getString(R.string.address)
					+ getResources().getString(R.string.mh) + address);
		}
	}

	/**
	 * Shows the per-device unread count kept in preferences: above 99 reads "99+", 1 to 99 shows
	 * the number, and 0 or below hides the badge. Example: 150 shows "99+".
	 */
	private void refreshUnreadBadge() {
		if (AppPreferences.getInstance().getLoginInt("UnReadMsg", deviceId) > 0) {
			if (AppPreferences.getInstance()
					.getLoginInt("UnReadMsg", deviceId) > 99) {
				unreadView.setText("99+");
			} else {
				unreadView.setText(String.valueOf(AppPreferences.getInstance()
						.getLoginInt("UnReadMsg", deviceId)));
			}
			unreadView.setVisibility(View.VISIBLE);
		} else {
			unreadView.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts a new map fragment into content_frame. The transaction commits asynchronously, so the
	 * compass setting waits for the map's create listener set later in onCreate.
	 */
	private void initMapFragment() {
		map = new YWMap();
		Bundle args = new Bundle();
		args.putString("key", "");
		map.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, map)
				.commit();
	}

	/**
	 * Task ids passed to WebServiceClient and handed back to onResult to tell the replies apart;
	 * each value is distinct.
	 */
	private static final int REQUEST_DEVICE = 0;
	private static final int REQUEST_ADDRESS = 1;
	private static final int REQUEST_COMMAND = 2;
	private static final int REQUEST_LOGOUT = 5;
	private static final int REQUEST_SHARE = 3;
	private static final int REQUEST_DELETE_SHARE = 4;
	private RefreshTimer refreshTimer;
	/**
	 * Refresh period in seconds: VIPUpload for VIP accounts, otherwise 15.
	 */
	private int uploadInterval;
	private TextView timerView;
	/**
	 * Created with the activity on the main thread, so messages from addressCallback are handled
	 * there, where views may be changed. A non-empty address is stored on device and added to the
	 * text. The info window then reopens when popInfoWindow allows. Any exception is printed and
	 * dropped.
	 */
	private Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (!TextUtils.isEmpty(String.valueOf(msg.obj))) {
					address = String.valueOf(msg.obj);
					device.setAddress(address);
					infoView.setText(infoHeader
							+ getResources().getString(R.string.address)
							+ getResources().getString(R.string.mh) + address);
				} else {
					infoView.setText(infoHeader
							+ getResources().getString(R.string.address)
							+ getResources().getString(R.string.mh)
							+ getResources().getString(R.string.no_data));
				}
				if (popInfoWindow) {
					map.showInfoWindow(deviceId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	/**
	 * Link returned by SaveShareURL; saveShareUrl empties it before each new request.
	 */
	String shareUrl;
	Dialog shareDialog;
	private ImageButton backButton;

	/**
	 * iServer 1 selects the open-API endpoint and any other value the pay endpoint; the reply
	 * returns to onResult as REQUEST_DELETE_SHARE, which toasts on state 0.
	 */
	private void clearShareUrl() {
		String path = "";
		if (AppPreferences.getInstance().getInt("iServer") == 1) {
			path = "http://openapi.tracking-host.example:8083/ajax/openapi.asmx";
		} else {
			path = "http://pay.tracking-host.example/apppay.asmx";
		}
		WebServiceClient client = new WebServiceClient(activity, path,
				REQUEST_DELETE_SHARE, true, "ClearShareURL");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("TypeID", 0);
		params.put("Key", "YOUR_API_KEY");
		client.addListener(this);
		client.execute(params);
	}

	/**
	 * A Chinese locale, or a device object already marked as requested, goes through the server.
	 * That is the VIP lookup when IsVIP is set and VIPAddress is 1, and GetAddress otherwise, with
	 * the reply handled as REQUEST_ADDRESS. Any other case uses the map's reverse geocoder and
	 * marks this device object, so its next lookup goes to the server.
	 */
	private void requestAddress() {
		if (Locale.getDefault().toString().contains("zh")
				|| device.isAddressRequested()) {
			if (AppPreferences.getInstance().getBoolean("IsVIP")
					&& AppPreferences.getInstance().getInt("VIPAddress") == 1) {
				WebServiceClient client = new WebServiceClient(activity,
						REQUEST_ADDRESS, false, "GetVIPAddressByLatlng");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("loginName", AppPreferences.getInstance()
						.getString("LoginName"));
				params.put("password",
						AppPreferences.getInstance().getString("LoginPwd"));
				params.put("loginType",
						AppPreferences.getInstance().getInt("LoginMode"));
				params.put("deviceId", device.getDeviceId());
				params.put("lat", String.valueOf(device.getLatitude()));
				params.put("lng", String.valueOf(device.getLongitude()));
				params.put("mapType",
						AppPreferences.getInstance().getString("MapType"));
				params.put("language", Locale.getDefault().toString());
				client.addListener(this);
				client.execute(params);
			} else {
				WebServiceClient client = new WebServiceClient(activity,
						REQUEST_ADDRESS, false, "GetAddress");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("loginName", AppPreferences.getInstance()
						.getString("LoginName"));
				params.put("password",
						AppPreferences.getInstance().getString("LoginPwd"));
				params.put("loginType",
						AppPreferences.getInstance().getInt("LoginMode"));
				params.put("deviceId", device.getDeviceId());
				params.put("lat", String.valueOf(device.getLatitude()));
				params.put("lng", String.valueOf(device.getLongitude()));
				params.put("mapType",
						AppPreferences.getInstance().getString("MapType"));
				params.put("language", Locale.getDefault().toString());
				client.addListener(this);
				client.execute(params);
			}
			return;
		}
		map.reverseGeocode(device.getLatitude(), device.getLongitude(),
				Locale.getDefault().toString(), addressCallback);
		device.setAddressRequested(true);
		return;
	}

	/**
	 * Does nothing unless resumed. During onCreate resumed is still false, so the first real
	 * request comes from onResume calling the timer's onFinish.
	 */
	private void requestLocation() {
		if (!resumed)
			return;
		WebServiceClient client = new WebServiceClient(activity,
				REQUEST_DEVICE, false, "GetLocation");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		params.put("mapType", AppPreferences.getInstance().getString("MapType"));
		params.put("language", Locale.getDefault().toString());
		client.addListener(this);
		client.execute(params);
	}

	/**
	 * Opens a geo: URI at OLat/OLng, not the Latitude/Longitude used for the marker; when no
	 * installed app handles it, a toast asks the user to install navigation.
	 */
	private void openNavigation() {
		if (device == null) {
			return;
		}
		try {
			Uri uri = Uri.parse("geo:" + device.getOLat() + ","
					+ device.getOLng());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			ToastUtils.makeText(R.string.install_navi_first).show();
		}
	}

	/**
	 * term is the link lifetime in hours chosen in the share dialog; the reply reaches onResult as
	 * REQUEST_SHARE, which opens the share chooser.
	 */
	private void saveShareUrl(int term) {
		shareUrl = "";
		String path = "";
		if (AppPreferences.getInstance().getInt("iServer") == 1) {
			path = "http://openapi.tracking-host.example:8083/ajax/openapi.asmx";
		} else {
			path = "http://pay.tracking-host.example/apppay.asmx";
		}
		WebServiceClient client = new WebServiceClient(activity, path,
				REQUEST_SHARE, true, "SaveShareURL");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("TypeID", 0);
		params.put("StartTime", "");
		params.put("EndTime", "");
		params.put("Term", term);
		params.put("Key", "YOUR_API_KEY");
		client.addListener(this);
		client.execute(params);
	}

	/**
	 * The reply's Code becomes a toast in onResult: 1 means sent, 13 means saved, and anything
	 * else means an error.
	 */
	private void sendCommand(String cmdtype, String commandParam, int cmdMode) {
		WebServiceClient client = new WebServiceClient(activity,
				REQUEST_COMMAND, true, "SendCommand");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		params.put("deviceId", deviceId);
		params.put("commandType", cmdtype);
		params.put("commandParam", commandParam);
		client.addListener(this);
		client.execute(params);
	}

	/**
	 * Builds a full-width dialog with two radio groups of lifetimes, hours in rgA and days in rgB,
	 * which RadioGroupSync keeps from both being checked at once.
	 */
	private void showShareDialog() {
		if (shareDialog != null) {
			shareDialog.cancel();
		}
		View view = getLayoutInflater().inflate(R.layout.dialog_share, null);
		shareDialog = new Dialog(this,
				R.style.transparentFrameWindowStyle);
		shareDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		WindowManager.LayoutParams wl = shareDialog.getWindow().getAttributes();
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		final RadioGroup rgA = (RadioGroup) view.findViewById(R.id.rg_time_a);
		final RadioGroup rgB = (RadioGroup) view.findViewById(R.id.rg_time_b);
		// With this option hidden, the term of 0 it would give can't be picked.
		view.findViewById(R.id.rbtn_forever)
				.setVisibility(View.GONE);
		RadioGroupSync sync = new RadioGroupSync(rgA, rgB);
		rgA.setOnCheckedChangeListener(sync);
		rgB.setOnCheckedChangeListener(sync);
		Button cancelButton = (Button) view.findViewById(R.id.btn_a);
		Button confirmButton = (Button) view.findViewById(R.id.btn_b);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.cancel();
			}
		});
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 marks that no hour option is checked.
				int hours;
				switch (rgA.getCheckedRadioButtonId()) {
				case R.id.rbtn_h1:
					hours = 1;
					break;
				case R.id.rbtn_h2:
					hours = 2;
					break;
				case R.id.rbtn_h3:
					hours = 3;
					break;
				case R.id.rbtn_h5:
					hours = 5;
					break;
				case R.id.rbtn_h10:
					hours = 10;
					break;
				default:
					hours = -1;
					break;
				}
				// a checked day option takes precedence over the hour option
				int term = 0;
				switch (rgB.getCheckedRadioButtonId()) {
				case R.id.rbtn_d1:
					term = 24;
					break;
				case R.id.rbtn_d2:
					term = 48;
					break;
				case R.id.rbtn_d3:
					term = 72;
					break;
				case R.id.rbtn_d7:
					term = 24 * 7;
					break;
				case R.id.rbtn_d15:
					term = 24 * 15;
					break;
				case R.id.rbtn_forever:
					break;
				default:
					term = hours;
					break;
				}
				// Example: d7 gives 24 * 7 = 168 hours; no day option with h5 gives 5; nothing
				// checked in either group leaves -1 and the click does nothing.
				if (term == -1) {
					return;
				}
				saveShareUrl(term);
				shareDialog.cancel();
			}
		});
		// Asks for confirmation in a separate dialog; only its confirm button clears the link.
		TextView clearShare = (TextView) view.findViewById(R.id.tv_clear);
		clearShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final ConfirmDialog confirm = new ConfirmDialog(activity,
						R.string.clear_share_PS);
				confirm.show();
				confirm.confirmButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clearShareUrl();
						confirm.cancel();
					}
				});
				// The share dialog closes at once, whether or not the confirmation is later
				// accepted.
				shareDialog.cancel();
			}
		});
		// Applies the full-width, wrap-height size set on wl to the dialog window.
		shareDialog.onWindowAttributesChanged(wl);
		shareDialog.setCanceledOnTouchOutside(true);
		shareDialog.show();
	}

	/**
	 * All web-service replies arrive here, routed by taskId. REQUEST_LOGOUT carries a bare integer
	 * and the rest are JSON objects; a JSON error is printed and that reply is dropped.
	 */
	@Override
	public void onResult(String task, int taskId, String result) {
		if (taskId == REQUEST_LOGOUT) {
			// 0 means success: stored login data is wiped, all activities finish, the notification
			// service stops when isEnabled is false, and the loading screen starts in a new task.
			if (Integer.parseInt(result) == 0) {
				AppPreferences.getInstance().putBoolean("LoginAuto", false);
				AppPreferences.getInstance().putBoolean("IMEIRemPwd", false);
				AppPreferences.getInstance()
						.putBoolean("CarPlateRemPwd", false);
				AppPreferences.getInstance().putBoolean("UserRemPwd", false);
				AppPreferences.getInstance().putString("LoginUser", "");
				AppPreferences.getInstance().putString("LoginUserPwd", "");
				AppPreferences.getInstance().putString("LoginIMEI", "");
				AppPreferences.getInstance().putString("LoginIMEIPwd", "");
				AppPreferences.getInstance().putString("LoginCarPlate", "");
				AppPreferences.getInstance()
						.putString("LoginCarPlatePwd", "");
				AppPreferences.getInstance().putString("Server", "");
				AppPreferences.getInstance().putString("ServerPath", "");
				if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
					AppPreferences.getInstance().putIdString("SelectDevices",
							AppPreferences.getInstance().getInt("SelectUserID"),
							"");
				}
				App.getInstance().finishAllActivities();
				App.clearUserList();
				if(!AppPreferences.getInstance().isEnabled()){
					Intent serviceIntent = new Intent(activity, MService.class);
					stopService(serviceIntent);
				}
				Intent intent = new Intent(activity, Loading.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} else {
			JSONObject json;
			try {
				json = new JSONObject(result);
				// Only Code 1 is a usable fix; any other code leaves the previous device and map
				// as they were.
				if (taskId == REQUEST_DEVICE) {
					if (json.getInt("Code") == 1) {
						// A fresh object for each reply, so no address from the previous reply
						// carries over; the cached address is copied back below when the position
						// is unchanged.
						device = new DeviceLocation();
						device.setDeviceId(json.getInt("DeviceID"));
						device.setDeviceName(json.getString("DeviceName"));
						device.setDeviceUtcDate(json.getString("DeviceUtcDate"));
						device.setLatitude(json.getDouble("Latitude"));
						device.setLongitude(json.getDouble("Longitude"));
						device.setOLat(json.getDouble("OLat"));
						device.setOLng(json.getDouble("OLng"));
						device.setCourse(json.getString("Course"));
						device.setSpeed(json.getString("Speed"));
						device.setCarNowStatus(json.getString("CarNowStatus"));
						device.setStatus(json.getString("Status"));
						device.setCarStopTime(json.getString("CarStopTime"));
						// Saves the fix to the local last-location store before any map work.
						LastLocationQuery locationQuery = new LastLocationQuery();
						locationQuery.saveLocation(device);
						// Example: a device parked at one spot gets a lookup on the first reply
						// only; later replies reuse the stored address, unless it is still empty,
						// in which case the lookup is retried.
						if (lastLatLng.latitude != device.getLatitude()
								|| lastLatLng.longitude != device.getLongitude()) {
							lastLatLng.latitude = device.getLatitude();
							lastLatLng.longitude = device.getLongitude();
							requestAddress();
						} else {
							if (!TextUtils.isEmpty(address)) {
								device.setAddress(address);
							} else {
								requestAddress();
								lastLatLng.latitude = device.getLatitude();
								lastLatLng.longitude = device.getLongitude();
							}
						}
						addTrackPoint(device);
						// Overlays are cleared and redrawn each time in this order: track, device
						// marker, then phone marker and distance line.
						map.clearOverlays();
						drawTrack();
						map.addDeviceMarker(device.getLatitude(),
								device.getLongitude(),
								iconForStatus(device.getCarNowStatus(),
										device.getCourse()), String.valueOf(json
										.getInt("DeviceID")), false);
						if (hasMyLocation) {
							map.addMyLocationMarker(myLat, myLng,
									R.drawable.phone_point, getResources()
											.getString(R.string.my_location),
									false);
							if (device != null) {
								if (showDistance) {
									double deviceLat = device.getLatitude();
									double deviceLng = device.getLongitude();
									map.showLine(new YWLatLng(myLat, myLng),
											new YWLatLng(deviceLat, deviceLng));
									double distance = map.distanceBetween(
											new YWLatLng(myLat, myLng),
											new YWLatLng(deviceLat, deviceLng));
									distanceView.setVisibility(View.VISIBLE);
									// Example: 2500.4 m becomes 2.5004, rounded half-up to "3km";
									// 999.7 m is truncated to "999m", and exactly 1000 m still
									// shows "1000m".
									if (distance > 1000) {
										String km = new BigDecimal(
												String.valueOf(distance / 1000))
												.setScale(0,
														BigDecimal.ROUND_HALF_UP)
												+ "km";
										distanceView
												.setText(getResources()
														.getString(
																R.string.distance)
														+ getResources()
																.getString(
																		R.string.mh)
														+ km);
									} else {
										String meter = (int) distance + "m";
										distanceView
												.setText(getResources()
														.getString(
																R.string.distance)
														+ getResources()
																.getString(
																		R.string.mh)
														+ meter);
									}
								} else {
									distanceView.setVisibility(View.INVISIBLE);
								}
							}
						}
						// The third argument is true only on the first fix; later moves happen
						// only while the camera is locked to the device.
						if (firstFix || lockedToDevice) {
							map.moveCamera(device.getLatitude(),
									device.getLongitude(), firstFix);
							firstFix = false;
						}
						if (popInfoWindow) {
							map.showInfoWindow(deviceId);
						}
					}
				} else if (taskId == REQUEST_ADDRESS) {
					// Code 1 with a non-empty Address stores it; an empty address or any other
					// code shows no_data.
					if (json.getInt("Code") == 1) {
						if (!TextUtils.isEmpty(json.getString("Address"))) {
							address = json.getString("Address");
							device.setAddress(address);
							infoView.setText(infoHeader
									+ getResources().getString(
											R.string.address)
									+ getResources().getString(R.string.mh)
									+ device.getAddress());
						} else {
							infoView.setText(infoHeader
									+ getResources().getString(
											R.string.address)
									+ getResources().getString(R.string.mh)
									+ getResources()
											.getString(R.string.no_data));
						}
					} else {
						infoView.setText(infoHeader
								+ getResources().getString(R.string.address)
								+ getResources().getString(R.string.mh)
								+ getResources().getString(R.string.no_data));
					}
					// Rebuilds the info window, taking the address line from the stored address
					// field.
					refreshInfoText();
					if (popInfoWindow) {
						map.showInfoWindow(deviceId);
					}
				} else if (taskId == REQUEST_COMMAND) {
					int resultCode = json.getInt("Code");
					if (resultCode == 1) {
						ToastUtils.makeText(R.string.commandsendsuccess)
								.show();
					} else if (resultCode == 13) {
						ToastUtils.makeText(R.string.commandsend_save).show();
					} else {
						ToastUtils.makeText(R.string.commandSendError).show();
					}
				} else if (taskId == REQUEST_SHARE) {
					// state 0 is success: "$$" in the message template is replaced by the
					// configured device name, and the link is appended.
					int state = json.getInt("state");
					if (state == 0) {
						shareUrl = json.getString("url");
						String message = getString(R.string.share_tracking_title).replace("$$", deviceConfig.getDeviceName());
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message + shareUrl);
						startActivity(Intent.createChooser(shareIntent,
								getString(R.string.share_tracking_description)));
					}
				} else if (taskId == REQUEST_DELETE_SHARE) {
					int state = json.getInt("state");
					if (state == 0) {
						ToastUtils.makeText(R.string.delete_success).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * deviceId is resolved before anything keyed by it, and the map fragment exists before its
	 * listeners are set. The refresh timer is built here but first run from onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_device);
		App.getInstance().addActivity(this);
		activity = this;
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
		}
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_location_me).setOnClickListener(this);
		findViewById(R.id.btn_location_device).setOnClickListener(this);
		findViewById(R.id.btn_location_md).setOnClickListener(this);
		findViewById(R.id.btn_zoom_in).setOnClickListener(this);
		findViewById(R.id.btn_zoom_out).setOnClickListener(this);
		findViewById(R.id.btn_navi).setOnClickListener(this);
		findViewById(R.id.btn_panorma).setOnClickListener(this);
		findViewById(R.id.btn_request_location).setOnClickListener(this);
		findViewById(R.id.btn_location_me).setOnLongClickListener(this);
		findViewById(R.id.btn_location_device).setOnLongClickListener(this);
		findViewById(R.id.tv_click_refresh).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		findViewById(R.id.btn_share_a).setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.btn_left);
		distanceView = (TextView) findViewById(R.id.tv_distance);
		timerView = (TextView) findViewById(R.id.tv_timer);
		timerView.setOnClickListener(this);
		unreadView = (TextView) findViewById(R.id.tv_unread_msg);
		titleView = (TextView) findViewById(R.id.tv_title);
		mapTypeCheckBox = ((CheckBox) findViewById(R.id.cb_map_type));
		mapTypeCheckBox.setOnClickListener(this);
		// Map type 1 has no panorama button.
		if (AppPreferences.getInstance().getInt("MapTypeInt") == 1) {
			findViewById(R.id.btn_panorma).setVisibility(View.GONE);
		}
		initMapFragment();
		requestLocation();
		// Each phone fix updates the phone marker, recentres the camera when lockedToMe, and
		// refreshes the distance line and text when showDistance.
		map.setOnLocationListener(new YWMap.OnLocationListener() {
			@Override
			public void onLocation(double lat, double lng) {
				myLat = lat;
				myLng = lng;
				hasMyLocation = true;
				map.addMyLocationMarker(myLat, myLng, R.drawable.phone_point,
						getResources().getString(R.string.my_location), false);
				if (lockedToMe) {
					map.moveCamera(myLat, myLng, false);
				}
				if (device != null) {
					if (showDistance) {
						double deviceLat = device.getLatitude();
						double deviceLng = device.getLongitude();
						map.showLine(new YWLatLng(myLat, myLng), new YWLatLng(
								deviceLat, deviceLng));
						double distance = map
								.distanceBetween(new YWLatLng(myLat, myLng),
										new YWLatLng(deviceLat, deviceLng));
						distanceView.setVisibility(View.VISIBLE);
						if (distance > 1000) {
							String km = new BigDecimal(String.valueOf(distance / 1000))
									.setScale(0, BigDecimal.ROUND_HALF_UP) + "km";
							distanceView.setText(getResources()
									.getString(R.string.distance)
									+ getResources().getString(R.string.mh) + km);
						} else {
							String meter = (int) distance + "m";
							distanceView.setText(getResources()
									.getString(R.string.distance)
									+ getResources().getString(R.string.mh)
									+ meter);
						}
					} else {
						distanceView.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		map.setOnMapCreateListener(new YWMap.OnMapCreateListener() {
			@Override
			public void onCreate() {
				map.setCompassEnabled(false);
			}
		});
		map.setOnMarkerClickListener(new YWMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(String deviceID, boolean active) {
				if (Integer.valueOf(deviceID) == null) {
					return active;
				}
				// popInfoWindow takes the value returned here, so later updates in onResult and
				// addressHandler reopen the window only after a click that returned true.
				refreshInfoText();
				popInfoWindow = !active;
				return !active;
			}
		});
		// refreshInfoText re-inflates the window, so the map receives a newly built view each time
		// it asks.
		map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(String deviceID) {
				if (Integer.valueOf(deviceID) == null) {
					return null;
				}
				refreshInfoText();
				return infoWindowView;
			}
		});
		// Map type 3 hides the window's buttons, so its menu is reached by tapping the window
		// instead.
		if (AppPreferences.getInstance().getInt("MapTypeInt") == 3) {
			map.setOnInfoWindowClickListener(new YWMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(int id) {
					showMenu();
				}
			});
		}
		if (AppPreferences.getInstance().getBoolean("IsVIP")) {
			uploadInterval = AppPreferences.getInstance().getInt("VIPUpload");
		} else {
			uploadInterval = 15;
		}
		// Example: the default 15 s gives a 15,000 ms countdown ticking once a second.
		refreshTimer = new RefreshTimer(uploadInterval * 1000, 1000);
		// LoginMode 2 is a tracking-only view: the left button finishes instead of opening
		// settings, and the right-hand controls and navigation are hidden.
		if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
			titleView.setText(R.string.Tracking);
			backButton.setImageResource(R.drawable.btn_back);
			findViewById(R.id.rl_right).setVisibility(View.GONE);
			findViewById(R.id.btn_navi).setVisibility(View.GONE);
		} else {
			initNothing();
			// The notification service is started only when isEnabled is false and IsNoti is set.
			if(!AppPreferences.getInstance().isEnabled()){
				if (AppPreferences.getInstance().getBoolean("IsNoti")) {
					Intent serviceIntent = new Intent(this, MService.class);
					startService(serviceIntent);
				}
			}
			findViewById(R.id.btn_share).setVisibility(View.GONE);
			findViewById(R.id.btn_share_a).setVisibility(View.VISIBLE);
		}
		registerUnreadReceiver();
		openMsgCenterIfNeeded();
		applyTitleTheme();
		deviceConfig = new ConnectionClient().getDevice(deviceId);
		// ShowDW 1 shows the real-time location button, which sends the CR command.
		if (deviceConfig.getShowDW() == 1) {
			findViewById(R.id.btn_request_location).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_request_location).setVisibility(View.GONE);
		}
		// Share buttons stay visible only for Chinese locales, whatever the login mode.
		if (!Locale.getDefault().toString().contains("zh")) {
			findViewById(R.id.btn_share).setVisibility(View.GONE);
			findViewById(R.id.btn_share_a).setVisibility(View.GONE);
		}
		requestLocationPermissions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing resumed also makes any requestLocation call that comes after this a no-op.
		resumed = false;
		unregisterUnreadReceiver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside LoginMode 2, back must be pressed twice within 2000 ms to exit. Example: a press
		// at 0 ms shows the toast, a second at 1500 ms exits, and one at 2500 ms shows the toast
		// again.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
				finish();
			} else {
				if ((System.currentTimeMillis() - lastBackPress) > 2000) {
					ToastUtils.makeText(R.string.press_exit).show();
					lastBackPress = System.currentTimeMillis();
				} else {
					finishWithAnimation(R.anim.slide_up_in,
							R.anim.slide_down_out);
					System.exit(0);
					super.onBackPressed();
				}
			}
			// Back is consumed in both modes, so the default handling doesn't run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_fence:
			startActivity(new Intent(activity, Fence.class));
			break;
		case R.id.btn_history:
			startActivity(new Intent(activity, HistoryTrack.class));
			break;
		case R.id.btn_more:
			startActivity(new Intent(activity, More.class));
			break;
		case R.id.btn_left:
			if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
				finish();
			} else {
				startActivity(new Intent(this, Setting.class));
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
			break;
		case R.id.btn_right:
			// The stored unread count is reset before opening the message centre, so the badge is
			// hidden when onResume redraws it on return.
			AppPreferences.getInstance().putLoginInt("UnReadMsg", deviceId, 0);
			startActivity(new Intent(this, MsgCenter.class));
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.btn_zoom_in:
			map.zoomIn();
			break;
		case R.id.btn_zoom_out:
			map.zoomOut();
			break;
		case R.id.btn_request_location:// 实时定位
			sendCommand("CR", "", 0);
			break;
		case R.id.btn_share_a:
		case R.id.btn_share:
			showShareDialog();
			break;
		case R.id.btn_navi:
			openNavigation();
			break;
		case R.id.btn_panorma:
			if (device != null) {
				intent = new Intent(activity, PanoViewNew.class);
				intent.putExtra("lat", device.getLatitude());
				intent.putExtra("lng", device.getLongitude());
				startActivity(intent);
			}
			break;
		case R.id.btn_location_me:
			// While locked, a short click releases the lock and restores icons and gestures.
			// Otherwise it centres on the phone unless the camera is locked to the device, passing
			// true as the third argument when the zoom level is below 12.
			if (hasMyLocation) {
				if (lockedToMe) {
					((ImageButton)findViewById(R.id.btn_location_me)).setImageResource(R.drawable.btn_location_me);
					((ImageButton)findViewById(R.id.btn_location_device)).setImageResource(R.drawable.btn_location_device);
					((ImageButton)findViewById(R.id.btn_location_md)).setImageResource(R.drawable.btn_location_md);
					lockedToMe = false;
					map.setGesturesEnabled(true);
				} else {
					if (!lockedToDevice) {
						map.moveCamera(myLat, myLng,
								map.getZoomLevel() < 12);
					}
				}
			}
			break;
		case R.id.btn_location_device:
			// Same as the my-location case, with the roles of the phone and the device swapped.
			if (device != null) {
				if (lockedToDevice) {
					((ImageButton)findViewById(R.id.btn_location_me)).setImageResource(R.drawable.btn_location_me);
					((ImageButton)findViewById(R.id.btn_location_device)).setImageResource(R.drawable.btn_location_device);
					((ImageButton)findViewById(R.id.btn_location_md)).setImageResource(R.drawable.btn_location_md);
					lockedToDevice = false;
					map.setGesturesEnabled(true);
				} else {
					if (!lockedToMe) {
						map.moveCamera(device.getLatitude(),
								device.getLongitude(),
								map.getZoomLevel() < 12);
					}
				}
			}
			break;
		case R.id.btn_location_md:
			// Works only with a phone fix and no camera lock; it toggles the distance line, then
			// zooms to fit the device and phone points.
			if (hasMyLocation && !lockedToMe && !lockedToDevice) {
				if (showDistance) {
					showDistance = false;
					map.clearLine();
					distanceView.setVisibility(View.INVISIBLE);
				} else {
					if (device != null) {
						showDistance = true;
						double deviceLat = device.getLatitude();
						double deviceLng = device.getLongitude();
						map.showLine(new YWLatLng(myLat, myLng), new YWLatLng(
								deviceLat, deviceLng));
						double distance = map
								.distanceBetween(new YWLatLng(myLat, myLng),
										new YWLatLng(deviceLat, deviceLng));
						distanceView.setVisibility(View.VISIBLE);
						if (distance > 1000) {
							String km = new BigDecimal(String.valueOf(distance / 1000))
									.setScale(0, BigDecimal.ROUND_HALF_UP) + "km";
							distanceView.setText(getResources().getString(
									R.string.distance)
									+ getResources().getString(R.string.mh)
									+ km);
						} else {
							String meter = (int) distance + "m";
							distanceView.setText(getResources().getString(
									R.string.distance)
									+ getResources().getString(R.string.mh)
									+ meter);
						}
					}
				}
				List<YWLatLng> list = new ArrayList<YWLatLng>();
				if(device != null){
					list.add(new YWLatLng(device.getLatitude(), device
							.getLongitude()));
				}
				list.add(new YWLatLng(myLat, myLng));
				map.zoomToPoints(list);
			}
			break;
		case R.id.cb_map_type:
			map.setSatelliteMode(mapTypeCheckBox.isChecked());
			break;
		case R.id.tv_click_refresh:
			// Calling onFinish directly fetches at once and restarts the countdown.
			refreshTimer.onFinish();
			break;
		case R.id.tv_timer:
			refreshTimer.onFinish();
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.btn_location_me:
			if(hasMyLocation){
				lockedToMe = true;
				((ImageButton)findViewById(R.id.btn_location_me)).setImageResource(R.drawable.btn_lock);
				((ImageButton)findViewById(R.id.btn_location_device)).setImageResource(R.drawable.location_device_pressed);
				((ImageButton)findViewById(R.id.btn_location_md)).setImageResource(R.drawable.location_md_pressed);
				map.moveCamera(myLat, myLng, map.getZoomLevel() < 12);
				map.setGesturesEnabled(false);
			}
			break;
		case R.id.btn_location_device:
			if(device != null){
				lockedToDevice = true;
				((ImageButton)findViewById(R.id.btn_location_me)).setImageResource(R.drawable.location_me_pressed);
				((ImageButton)findViewById(R.id.btn_location_device)).setImageResource(R.drawable.btn_lock);
				((ImageButton)findViewById(R.id.btn_location_md)).setImageResource(R.drawable.location_md_pressed);
				map.moveCamera(device
						.getLatitude(), device
						.getLongitude(), map.getZoomLevel() < 12);
				map.setGesturesEnabled(false);
			}
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		refreshTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		
		if(AppPreferences.getInstance().getBoolean("IsVIP")){
			if(uploadInterval != AppPreferences.getInstance().getInt("VIPUpload")){
				uploadInterval = AppPreferences.getInstance().getInt("VIPUpload");
				refreshTimer.cancel();
				refreshTimer = new RefreshTimer(uploadInterval * 1000, 1000);
			}
		}
		refreshTimer.onFinish();
		applyTitleTheme();
		refreshUnreadBadge();
	}

	// keeps at most one of the two radio groups checked
	class RadioGroupSync implements OnCheckedChangeListener {
		/**
		 * Holds both groups; the same instance is registered as the listener on each.
		 */
		public RadioGroupSync(RadioGroup rgA, RadioGroup rgB) {
			this.rgA = rgA;
			this.rgB = rgB;
		}

		/**
		 * Re-entry guard: clearCheck on the other group fires this listener again, and the flag
		 * makes that nested call return without clearing the group just checked.
		 */
		boolean check;
		RadioGroup rgA;
		RadioGroup rgB;

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (!check) {
				check = true;
				if (group == rgA) {
					rgB.clearCheck();
				} else {
					rgA.clearCheck();
				}
				check = false;
			}
		}
	}
}
