/*
 * Shows one device's details and lets the user edit five of them. onCreate resolves the device ID
 * and fills the screen from the local device store, then every onResume calls GetDeviceInfo. That
 * reply overwrites the shared device object, saves it locally and redraws the views. Tapping an
 * editable row opens an EditDialog, and a confirmed, non-empty, changed value goes to updateField.
 * updateField sends all five editable fields to the server and, on success, writes the one changed
 * field to the device object, its view and the local store.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.yw.acsh2.R;

import java.util.HashMap;
import java.util.Locale;

import dao.ConnectionClient;

import model.Device;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.EllipsisUtils;
import app.common.WebServiceClient;

import widget.EditDialog;
import widget.ToastUtils;

/**
 * Only GetDeviceInfo replies come through onResult here; update replies go to a listener created
 * in updateField.
 */
public class DeviceInfo extends BaseActivity implements View.OnClickListener,
		WebServiceClient.ResultListener {
	private Activity activity;
	private int deviceId;
	private TextView deviceNameView;// 设备名称
	private TextView deviceNumView;// 设备id
	private TextView hireExpireView;// 到期时间
	private TextView carPlateView;// 车牌号
	private TextView deviceModelView;// 设备型号
	private TextView contactsPhoneView;// 联系人号码
	private TextView contactsView;// 联系人
	private TextView devicePhoneView;// 设备号码
	/**
	 * Reply tags that tell an info reply from an update reply.
	 */
	private final int infoRequest = 0;
	private final int updateRequest = 1;
	/**
	 * Local device store; read by bindViews(true) and written after each info reply.
	 */
	ConnectionClient deviceStore = new ConnectionClient();
	/**
	 * Shared by the views, the dialogs and both reply handlers; first set by bindViews(true) in
	 * onCreate, then changed in place.
	 */
	private Device device;

	/**
	 * Under LoginMode 2 the real device ID is sent; under any other mode the string "0" goes
	 * instead. The reply arrives at onResult with the infoRequest tag.
	 */
	private void requestDeviceInfo() {
		WebServiceClient wsc = new WebServiceClient(activity, infoRequest, false,
				"GetDeviceInfo");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
			map.put("deviceId", deviceId);
		} else {
			map.put("deviceId", "0");
		}
		map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		wsc.addListener(this);// 注册监听
		wsc.execute(map);
	}

	/**
	 * field is the string resource of the dialog title and picks which value changes. Nothing is
	 * sent when value equals oldValue. The request carries all five editable fields, the edited
	 * one from value and the rest from device; renaming, for example, sends the new name with the
	 * stored plate, device phone, contact and contact phone.
	 */
	private void updateField(final int field, final String value,
			final String oldValue) {
		if (value.equals(oldValue))
			return;
		WebServiceClient wsc = new WebServiceClient(activity, updateRequest, true,
				"UpdateDeviveInfo");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		map.put("deviceId", deviceId);
		map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		if (field == R.string.devicename)
			map.put("deviceName", value);
		else
			map.put("deviceName", device.getDeviceName());
		if (field == R.string.devicecarno)
			map.put("carNum", value);
		else
			map.put("carNum", device.getCarNum());
		if (field == R.string.devicephone)
			map.put("phoneNum", value);
		else
			map.put("phoneNum", device.getPhoneNum());
		if (field == R.string.Contacts)
			map.put("carUserName", value);
		else
			map.put("carUserName", device.getCarUserName());
		if (field == R.string.contactphone)
			map.put("cellPhone", value);
		else
			map.put("cellPhone", device.getCellPhone());
		// Update replies use this listener, not onResult; field and value are captured from this
		// call, so each reply updates only the field its own request changed.
		wsc.addListener(new WebServiceClient.ResultListener() {
			JSONObject json = null;

			@Override
			public void onResult(String action, int flag, String content) {
				try {
					json = new JSONObject(content);
					if (flag == updateRequest) {
						int code = json.getInt("Code");
						// Code 1: the new value goes to device, to its view and to a ContentValues
						// holding only that one column, which is then written to the local store
						// under the device ID. Code 12 shows the plate-in-use message; other codes
						// show a generic failure.
						if (code == 1) {
							ContentValues cv = new ContentValues();
							if (field == R.string.devicename) {
								cv.put("DeviceName", value);
								device.setDeviceName(value);
								// The name is shortened with EllipsisUtils at 12, here and in
								// bindViews, while the dialog still edits the full name.
								deviceNameView.setText(EllipsisUtils.ellipsize(
										12, device.getDeviceName()));
							}
							if (field == R.string.devicecarno) {
								cv.put("CarNum", value);
								device.setCarNum(value);
								carPlateView.setText(device.getCarNum());
							}
							if (field == R.string.devicephone) {
								cv.put("PhoneNum", value);
								device.setPhoneNum(value);
								devicePhoneView.setText(device.getPhoneNum());
							}
							if (field == R.string.Contacts) {
								cv.put("CarUserName", value);
								device.setCarUserName(value);
								contactsView.setText(device.getCarUserName());
							}
							if (field == R.string.contactphone) {
								cv.put("CellPhone", value);
								device.setCellPhone(value);
								contactsPhoneView.setText(device.getCellPhone());
							}
							new ConnectionClient().updateDevice(device.getDeviceId(), cv);
						} else if (code == 12) {
							ToastUtils.makeText(R.string.car_number_existed).show();
						} else {
							ToastUtils.makeText(R.string.alter_fail).show();
						}
					}
				} catch (JSONException e) {
					// A malformed reply is only logged; no toast is shown and nothing changes.
					e.printStackTrace();
				}
			}
		});
		wsc.execute(map);
	}

	/**
	 * isRef true reloads device from the local store by deviceId, which onCreate needs before any
	 * server reply; false redraws from the in-memory device after onResult has filled it.
	 */
	private void bindViews(boolean isRef) {
		if (isRef)
			device = deviceStore.getDevice(deviceId);
		deviceNameView.setText(EllipsisUtils.ellipsize(12, device.getDeviceName()));// 设备名称
		deviceNumView.setText(device.getSerialNumber());// 设备id
		hireExpireView.setText(device.getHireExpireDate());// 到期时间
		carPlateView.setText(device.getCarNum());// 车牌号
		deviceModelView.setText(device.getModelName());// 设备型号
		contactsPhoneView.setText(device.getCellPhone());// 联系人号码
		contactsView.setText(device.getCarUserName());// 联系人
		devicePhoneView.setText(device.getPhoneNum());// 设备号码
	}

	private void applyTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(
				App.getInstance().getStyle().getBackgroundColor());
	}

	/**
	 * Handles only info replies. The device object loaded in onCreate must already exist, since
	 * every field is copied onto it rather than into a new object.
	 */
	@Override
	public void onResult(String action, int flag, String content) {
		JSONObject json = null;
		try {
			json = new JSONObject(content);
			if (flag == infoRequest) {
				int code = json.getInt("Code");
				if (code == 1) {

					device.setDeviceId(json.getInt("DeviceId"));
					device.setCellPhone(json.getString("CellPhone"));
					device.setDeviceName(json.getString("DeviceName"));
					device.setSerialNumber(json.getString("SerialNumber"));
					device.setCarNum(json.getString("CarNum"));
					device.setHireExpireDate(json.getString("HireExpireDate"));
					device.setModelName(json.getString("ModelName"));
					device.setModel(json.getInt("Model"));
					// ShowDW is optional and keeps its earlier value when absent. Every other key
					// here is required: a missing one throws, which stops the store write and
					// redraw and leaves the fields already copied in device.
					if (json.has("ShowDW"))
						device.setShowDW(json.getInt("ShowDW"));
					device.setPhoneNum(json.getString("PhoneNum"));
					device.setCarUserName(json.getString("CarUserName"));
					device.setIsSOS(json.getString("IsSOS"));
					device.setIsVibrate(json.getString("IsVibrate"));
					device.setIsOffLine(json.getString("IsOffLine"));

					device.setIsLowbat(json.getString("IsLowbat"));
					device.setIsPowerOff(json.getString("IsPowerOff"));

					device.setIsEnter(json.getString("IsEnter"));
					device.setIsExit(json.getString("IsExit"));
					device.setIsExpired(json.getString("IsExpired"));
					device.setIsOpen(json.getString("IsOpen"));

					device.setIsSound(json.getString("IsSound"));
					device.setIsShake(json.getString("IsShake"));
					// Outside LoginMode 2, IsOpen, IsSound and IsShake become the app's
					// notification settings; each flag is on only when its value is the string
					// "1".
					if (AppPreferences.getInstance().getInt("LoginMode") != 2) {
						AppPreferences.getInstance().putBoolean("IsNoti",
								device.getIsOpen().equals("1"));
						AppPreferences.getInstance().putBoolean(
								"IsNotiSound", device.getIsSound().equals("1"));
						AppPreferences.getInstance().putBoolean(
								"IsNotiVibrate", device.getIsShake().equals("1"));
					}
					// The gaPhone row is made visible only when the reply has that key, the login
					// mode is not 2 and the default locale contains "zh"; otherwise it stays as it
					// was.
					if (json.has("gaPhone")
							&& AppPreferences.getInstance().getInt("LoginMode") != 2
							&& Locale.getDefault().toString().toLowerCase()
									.contains("zh")) {
						TextView gaPhone = (TextView) findViewById(R.id.tv_gaPhone);
						gaPhone.setText(json.getString("gaPhone"));
						findViewById(R.id.ll_gaPhone).setVisibility(View.VISIBLE);
						findViewById(R.id.v_gaPhone)
								.setVisibility(View.VISIBLE);
					}
					// The full device is saved locally before the views are redrawn from memory.
					deviceStore.updateDevice(device);
					bindViews(false);
				} else {
					ToastUtils.makeText(R.string.get_device_info_fail).show();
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
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			break;
		// Each editable row opens an EditDialog titled by the same string resource that
		// updateField uses as its field key, filled with the current value. Empty input is
		// dropped, and the old value is read when the dialog is confirmed, not when it opened.
		case R.id.ll_device_name: {
			EditDialog setEdit = new EditDialog(activity,
					R.string.devicename, InputType.TYPE_CLASS_TEXT);
			setEdit.setText(device.getDeviceName());
			setEdit.setOnETClickListener(new EditDialog.OnEtClickListener() {
				@Override
				public void onEtClick(String value) {
					if (!TextUtils.isEmpty(value))
						updateField(R.string.devicename, value,
								device.getDeviceName());
				}
			});
			setEdit.show();
			break;
		}
		case R.id.ll_device_phone: {
			EditDialog setEdit = new EditDialog(activity,
					R.string.devicephone, InputType.TYPE_CLASS_PHONE);
			setEdit.setText(device.getPhoneNum());
			setEdit.setOnETClickListener(new EditDialog.OnEtClickListener() {
				@Override
				public void onEtClick(String value) {
					if (!TextUtils.isEmpty(value))
						updateField(R.string.devicephone, value,
								device.getPhoneNum());
				}
			});
			setEdit.show();
			break;
		}
		case R.id.ll_car_plate: {
			EditDialog setEdit = new EditDialog(activity,
					R.string.devicecarno, InputType.TYPE_CLASS_TEXT);
			setEdit.setText(device.getCarNum());
			setEdit.setOnETClickListener(new EditDialog.OnEtClickListener() {
				@Override
				public void onEtClick(String value) {
					if (!TextUtils.isEmpty(value))
						updateField(R.string.devicecarno, value,
								device.getCarNum());
				}
			});
			setEdit.show();
			break;
		}
		case R.id.ll_contacts: {
			EditDialog setEdit = new EditDialog(activity,
					R.string.Contacts, InputType.TYPE_CLASS_TEXT);
			setEdit.setText(device.getCarUserName());
			setEdit.setOnETClickListener(new EditDialog.OnEtClickListener() {
				@Override
				public void onEtClick(String value) {
					if (!TextUtils.isEmpty(value))
						updateField(R.string.Contacts, value,
								device.getCarUserName());
				}
			});
			setEdit.show();
			break;
		}
		case R.id.ll_contacts_phone: {
			EditDialog setEdit = new EditDialog(activity,
					R.string.contactphone, InputType.TYPE_CLASS_PHONE);
			setEdit.setText(device.getCellPhone());
			setEdit.setOnETClickListener(new EditDialog.OnEtClickListener() {
				@Override
				public void onEtClick(String value) {
					if (!TextUtils.isEmpty(value))
						updateField(R.string.contactphone, value,
								device.getCellPhone());
				}
			});
			setEdit.show();
			break;
		}
		// Opens the phone-binding screen for this device with TypeID 1.
		case R.id.ll_gaPhone: {
			Intent intent = new Intent(DeviceInfo.this, BindPhoneAct.class);
			intent.putExtra("ID", deviceId);
			intent.putExtra("TypeID", 1);
			startActivity(intent);
			break;
		}
		// The other rows registered in onCreate (device number, expiry, model) and btn_right have
		// no action.
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info);
		App.getInstance().addActivity(this);
		activity = this;
		// -1 marks a missing extra; the fallback below must run before bindViews(true) reads the
		// store.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.ll_device_name).setOnClickListener(this);
		findViewById(R.id.ll_device_num).setOnClickListener(this);
		findViewById(R.id.ll_hireexpiredate).setOnClickListener(this);
		findViewById(R.id.ll_car_plate).setOnClickListener(this);
		findViewById(R.id.ll_device_model).setOnClickListener(this);
		findViewById(R.id.ll_device_phone).setOnClickListener(this);
		findViewById(R.id.ll_contacts).setOnClickListener(this);
		findViewById(R.id.ll_contacts_phone).setOnClickListener(this);
		findViewById(R.id.ll_gaPhone).setOnClickListener(this);
		deviceNameView = (TextView) findViewById(R.id.tv_device_name);
		deviceNumView = (TextView) findViewById(R.id.tv_device_num);
		hireExpireView = (TextView) findViewById(R.id.tv_hireexpiredate);
		carPlateView = (TextView) findViewById(R.id.tv_car_plate);
		deviceModelView = (TextView) findViewById(R.id.tv_device_model);
		devicePhoneView = (TextView) findViewById(R.id.tv_device_phone);
		contactsView = (TextView) findViewById(R.id.tv_contacts);
		contactsPhoneView = (TextView) findViewById(R.id.tv_contacts_phone);
		// 从本地查询下设备
		if (deviceId == -1) {
			deviceId = AppPreferences.getInstance().getInt(
					"SelectDeviceID");
		}
		bindViews(true);
		applyTheme();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled on key-down so the screen closes with the same slide animation as the
		// left title button; the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestDeviceInfo();
	}
}
