/*
 * Lets the user search the devices returned by the web service, tick which ones count as selected,
 * and open a device's history or tracking page. The search button sends the trimmed keyword to
 * GetAllDeviceByUserID. onResult rebuilds the devices list from the reply, writes each device into
 * the local store and refreshes DeviceAdapter, which draws one row per device. Ticking a row
 * rewrites the comma-separated id list kept in AppPreferences under SelectDevices for the current
 * SelectUserID. On exit, the selection captured in onCreate decides whether a change is reported,
 * or is written back to undo the edits.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.acsh2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dao.ConnectionClient;

import dao.UserCache;

import model.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.EllipsisUtils;
import app.common.WebServiceClient;

import widget.MessageDialog;
import widget.ToastUtils;

/**
 * 搜索车辆页面
 */
public class SearchDevice extends BaseActivity implements OnClickListener, WebServiceClient.ResultListener {
	/**
	 * Set to this in onCreate and used as the Context for dialogs, intents, the adapter and the
	 * web client.
	 */
	private Activity activity;
	private EditText searchInput;
	private ListView deviceListView;
	/**
	 * Shared by the adapter and the detail dialog, both by position. onResult assigns a new list
	 * here instead of clearing this one, and the adapter reads the field on each call, so the next
	 * redraw shows the latest reply.
	 */
	private List<Device> devices = new ArrayList<Device>();
	private DeviceAdapter adapter;
	private ConnectionClient dbHelper;
	private UserCache userDao;
	/**
	 * Holds the last detail dialog so showDeviceDetail can cancel it before building another.
	 */
	MessageDialog detailDialog;

	/** 保存当前选中的车辆ID(页面退出前用于判断是否发生过变化) */
	private String savedSelection;
	/** 保存当前选中的车辆(页面退出前用于判断是否发生过变化) */
	private int savedDeviceId;

	/** 默认大ID */
	private final int defaultMaxId=0;
	/**
	 * Not passed to requestDevices, which sends a fixed page size of "50".
	 */
	private final int defaultPageSize=0;

	/**
	 * 显示车辆详情
	 */
	private void showDeviceDetail(final int position) {
		// Cancelling any open dialog first keeps a single detail dialog on screen.
		if (detailDialog != null) detailDialog.cancel();
		// Maps the server status word to a localized label. A status other than the five listed
		// leaves the label empty.
		String state = "";
		if (devices.get(position).getCarNowStatus().equals("Offline")) {
			state = getResources().getText(R.string.Offline).toString();
		} else if (devices.get(position).getCarNowStatus().equals("Move")) {
			state = getResources().getText(R.string.Move).toString();
		} else if (devices.get(position).getCarNowStatus().equals("Stop")) {
			state = getResources().getText(R.string.Stop).toString();
		} else if (devices.get(position).getCarNowStatus().equals("LoggedOff")) {
			state = getResources().getText(R.string.LoggedOff).toString();
		} else if (devices.get(position).getCarNowStatus().equals("Arrears")) {
			state = getResources().getText(R.string.Arrears).toString();
		}
		// Builds four lines (name, serial number, status label, phone), each made of a label
		// string, the R.string.mh text and the value.
		String message = 	getResources().getString(R.string.devicename) + getResources().getString(R.string.mh)+ devices.get(position).getDeviceName() + " \n"+
				getResources().getString(R.string.devicesn) + getResources().getString(R.string.mh) + devices.get(position).getSerialNumber() + " \n"+
				getResources().getString(R.string.device_status) + getResources().getString(R.string.mh) + state + " \n"+
				getResources().getString(R.string.contactphone) + getResources().getString(R.string.mh) + devices.get(position).getCellPhone();
		detailDialog = new MessageDialog(activity, message,true);
		detailDialog.show();
		// The left button opens HistoryTrack and the right button opens MainDevice, both with the
		// same DeviceID extra.
		detailDialog.leftButton.setText(R.string.History);
		// The handlers open the device the dialog shows, taken now, since a search that finishes
		// while the dialog is open replaces the list.
		final int deviceId = devices.get(position).getDeviceId();
		detailDialog.leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, HistoryTrack.class);
				intent.putExtra("DeviceID", deviceId);
				startActivity(intent);
				// The dialog is dismissed after the next page is started.
				detailDialog.dismiss();
			}
		});
		detailDialog.rightButton.setText(R.string.Tracking);
		detailDialog.rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MainDevice.class);
				intent.putExtra("DeviceID", deviceId);
				startActivity(intent);
				detailDialog.dismiss();
			}
		});
	}

	/**
	 * 获取车辆数据
	 */
	private void requestDevices(int maxId, String searchKey) {
		// Request sign 0 is the value onResult checks, so only replies to this call rebuild the
		// list.
		WebServiceClient client = new WebServiceClient(activity, 0, true, "GetAllDeviceByUserID");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		// maxId is sent as given; the only caller passes defaultMaxId, which is 0.
		params.put("maxDeviceId", maxId);
		params.put("pageSize", "50");
		params.put("searchKey", searchKey);
		// Sends the stored selection for the current SelectUserID, the same string that
		// updateSelection edits.
		params.put("deviceIds", AppPreferences.getInstance().getIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID")));
		client.addListener(this);
		client.execute(params);
	}

	/**
	 * 应用主题(换肤)
	 */
	private void applyTheme() {
		// Reads the current style from App each time it runs; in this class only onCreate calls
		// it.
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}

	/**
	 * 更改本地车辆选中状态
	 * @param deviceId
	 * @param isSelect
	 */
	private void updateSelection(int deviceId, boolean isSelect) {
		// The selection is a comma-separated string of device ids stored per SelectUserID.
		String lastDevices = AppPreferences.getInstance().getIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID"));
		String newDevices = "";
		if (!TextUtils.isEmpty(lastDevices)) {
			if (isSelect) {
				// Checking appends the id, for example "12" plus 34 gives "12,34".
				newDevices = lastDevices + "," + String.valueOf(deviceId);
			} else {// 需要反选
				// Unchecking removes the id with its comma. With a comma added at each end only a
				// whole entry matches: from "12,34", removing 34 leaves "12", and from "1,12",
				// removing 1 leaves "12". A list with no comma leaves newDevices empty, so an empty
				// string is stored.
				if (lastDevices.contains(",")) {
					newDevices = ("," + lastDevices + ",").replace("," + String.valueOf(deviceId) + ",", ",").replaceAll("^,|,$", "");
				}
			}
		} else {
			// With an empty stored list the id becomes the whole list, for example checking 7
			// stores "7".
			newDevices = String.valueOf(deviceId);
		}
		// Writes the result under the same user key, replacing the old string.
		AppPreferences.getInstance().putIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID"), newDevices);
	}

	@Override
	public void onResult(String method, int sign, String result) {
		// A malformed body or a missing field throws JSONException, which is printed.
		// notifyDataSetChanged is then skipped, even if some devices were already added.
		try {
			JSONObject jObject = new JSONObject(result);
			if (sign == 0) {
				int code = jObject.getInt("Code");
				// Code 1 rebuilds the list, code 2 is ignored without a message, and any other
				// code shows the get_data_fail toast.
				if (code == 1) {
					JSONArray devicesArray = jObject.getJSONArray("DeviceList");
					// A fresh list replaces the old one, so devices from an earlier search do not
					// remain.
					devices = new ArrayList<Device>();
					for (int i = 0; i < devicesArray.length(); i++) {
						JSONObject deviceObject = devicesArray.getJSONObject(i);
						Device device = new Device();
						device.setDeviceId(deviceObject.getInt("DeviceId"));
						device.setCellPhone(deviceObject.getString("CellPhone"));
						device.setDeviceName(deviceObject.getString("DeviceName"));
						device.setSerialNumber(deviceObject.getString("SerialNumber"));
						device.setCarNowStatus(deviceObject.getString("CarNowStatus"));
						device.setParentId(deviceObject.getString("ParentId"));
						device.setIsSelected(deviceObject.getString("IsSelected"));
						// Level is one more than the owning user's level, looked up in UserCache
						// by ParentId parsed as an integer. For example, a parent at level 2 gives
						// level 3.
						device.setLevel(userDao.getUser(Integer.valueOf(deviceObject.getString("ParentId"))).getLevel() + 1);
						// 保存至数据库
						ContentValues values = new ContentValues();
						values.put("CellPhone", device.getCellPhone());
						values.put("DeviceName", device.getDeviceName());
						values.put("SerialNumber", device.getSerialNumber());
						values.put("CarNowStatus", device.getCarNowStatus());
						values.put("ParentId", device.getParentId());
						values.put("IsSelected", device.getIsSelected());
						// Upserts by device id: an existing row gets the listed columns updated,
						// and a new id is inserted whole.
						if (dbHelper.exists(device.getDeviceId())) {
							dbHelper.updateDevice(device.getDeviceId(), values);
						} else {
							dbHelper.insert(device);
						}
						devices.add(device);
					}
					// Notifying once after the loop redraws the list with all parsed devices.
					adapter.notifyDataSetChanged();
				} else if (code != 2) {
					ToastUtils.makeText(R.string.get_data_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_right:
			// Confirm: when the stored list or the chosen device differs from what onCreate
			// captured, the result carries ChangeID 1. Otherwise the page finishes without setting
			// a result.
			if(!savedSelection.equals(AppPreferences.getInstance().getIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID")))
					||savedDeviceId != AppPreferences.getInstance().getInt("SelectDeviceID")){
				Intent intent = new Intent();
				intent.putExtra("ChangeID", 1);
				setResult(RESULT_OK,intent);
			}
			finish();
			break;
		case R.id.btn_left:
			// The left button puts back the list and the chosen device captured on entry, which
			// discards checkbox changes made on this page.
			AppPreferences.getInstance().putIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID"), savedSelection);
			AppPreferences.getInstance().putInt("SelectDeviceID", savedDeviceId);
			finish();
			break;
		case R.id.btn_search:
			// A blank or whitespace-only keyword sends no request.
			String searchKey = searchInput.getText().toString().trim();
			if (!TextUtils.isEmpty(searchKey)) {
				requestDevices(defaultMaxId, searchKey);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_device);
		App.getInstance().addActivity(this);
		activity = this;
		dbHelper = new ConnectionClient();
		userDao = new UserCache();
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.et_search);
		deviceListView = (ListView) findViewById(R.id.lv);
		adapter = new DeviceAdapter(activity);
		deviceListView.setAdapter(adapter);
		// Captures the selection and chosen device before any edits. btn_right compares against
		// them, and btn_left and Back restore them.
		savedSelection = AppPreferences.getInstance().getIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID"));
		savedDeviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
		applyTheme();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like btn_left: it restores the captured list and device, then finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			AppPreferences.getInstance().putIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID"), savedSelection);
			AppPreferences.getInstance().putInt("SelectDeviceID", savedDeviceId);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Empty override, so results from pages started here are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

	/**
	 * Holds one row's views. A new holder is made for each row and is not attached to the view.
	 */
	class DeviceViewHolder {
		TextView nameView;
		TextView numberView;
		CheckBox checkBox;
	}

	private class DeviceAdapter extends BaseAdapter {
		private Context context;

		public DeviceAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			// Row count follows the devices field, so a list swapped in by onResult is picked up
			// on notifyDataSetChanged.
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the Device; the row code reads devices directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			DeviceViewHolder holder = new DeviceViewHolder();
			// Inflates a new row on every call instead of reusing convertView.
			convertView = LayoutInflater.from(context).inflate(R.layout.search_device_item, parent, false);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.numberView = (TextView) convertView.findViewById(R.id.tv_num);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
			String state = "";
			// Status chooses both label and color. Move and Stop have their own colors, while
			// Offline, LoggedOff and Arrears share the offline color. Any other status keeps the
			// layout's color and an empty label.
			if (devices.get(position).getCarNowStatus().equals("Offline")) {
				state = getResources().getText(R.string.Offline).toString();
				holder.nameView.setTextColor(getResources().getColor(R.color.offline));
				holder.numberView.setTextColor(getResources().getColor(R.color.offline));
			} else if (devices.get(position).getCarNowStatus().equals("Move")) {
				state = getResources().getText(R.string.Move).toString();
				holder.nameView.setTextColor(getResources().getColor(R.color.sport));
				holder.numberView.setTextColor(getResources().getColor(R.color.sport));
			} else if (devices.get(position).getCarNowStatus().equals("Stop")) {
				state = getResources().getText(R.string.Stop).toString();
				holder.nameView.setTextColor(getResources().getColor(R.color.stop));
				holder.numberView.setTextColor(getResources().getColor(R.color.stop));
			} else if (devices.get(position).getCarNowStatus().equals("LoggedOff")) {
				state = getResources().getText(R.string.LoggedOff).toString();
				holder.nameView.setTextColor(getResources().getColor(R.color.offline));
				holder.numberView.setTextColor(getResources().getColor(R.color.offline));
			} else if (devices.get(position).getCarNowStatus().equals("Arrears")) {
				state = getResources().getText(R.string.Arrears).toString();
				holder.nameView.setTextColor(getResources().getColor(R.color.offline));
				holder.numberView.setTextColor(getResources().getColor(R.color.offline));
			}
			// The name is shortened by EllipsisUtils.ellipsize with 9, then the status label is
			// added in parentheses.
			holder.nameView.setText(EllipsisUtils.ellipsize(9, devices.get(position).getDeviceName()) + "(" + state + ")");
			// Only tapping the name opens the detail dialog, not tapping the whole row.
			holder.nameView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeviceDetail(position);
				}
			});
			holder.numberView.setText(devices.get(position).getSerialNumber());
			// IsSelected "1" shows as checked; any other value shows as unchecked.
			holder.checkBox.setChecked(devices.get(position).getIsSelected().equals("1"));
			holder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stored list is updated first, then the in-memory flag, so a later redraw
					// of this row keeps the tick.
					SearchDevice.this.updateSelection(devices.get(position).getDeviceId(), ((CheckBox) v).isChecked());
					devices.get(position).setIsSelected(((CheckBox) v).isChecked()?"1":"0");
					// Checking also makes this device the SelectDeviceID. Unchecking leaves
					// SelectDeviceID unchanged.
					if (((CheckBox) v).isChecked()) {
						AppPreferences.getInstance().putInt("SelectDeviceID", devices.get(position).getDeviceId());
					}
				}
			});
			return convertView;
		}
	}
}
