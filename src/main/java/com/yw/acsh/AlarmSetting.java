/*
 * Shows eleven alarm checkboxes for either the selected device's cached record or, when the
 * LoginMode preference is 2, the selected user's cached record. It sends the choices to the
 * UpdateDeviceAlarmSet web method as one hyphen-joined flag string. A successful reply writes the
 * same flags back to that local record, starts or stops MService when the notify flag changed,
 * stores three notification preferences and closes the screen. loadAlarmSettings must run before
 * any submit, because it creates the cache helper and the record that submitAlarmSettings and
 * onResult read.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.yw.acsh.service.MService;
import com.yw.acsh2.R;

import java.util.HashMap;

import dao.ConnectionClient;
import dao.UserCache;

import org.json.JSONException;
import org.json.JSONObject;

import model.Device;
import model.TreeMember;
import model.User;

import app.common.AppPreferences;
import app.common.WebServiceClient;
import widget.ToastUtils;

/**
 * 报警设置界面
 * 
 */
public class AlarmSetting extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener {

	private Activity activity;
	private CheckBox cbSos; // sos报警复选框
	private CheckBox cbVibrateAlarm; // 震动
	private CheckBox cbOfflineAlarm; // 离线报警复选框
	private CheckBox cbLowPowerAlarm; // 低电复选框
	private CheckBox cbPowerOffAlarm; // 断电报警
	private CheckBox cbEntryFenceAlarm; // 进围栏报警复选框
	private CheckBox cbExitFenceAlarm; // 出围栏报警复选框
	private CheckBox cbExpireAlarm; // 过期报警复选框
	private CheckBox cbWhetherOn; // 推送通知复选框
	private CheckBox cbSound; // 响铃复选框
	private CheckBox cbVibrate; // 震动复选框
	private Device deviceInfo; // 设备信息
	private User userInfo; // 授权信息
	private ConnectionClient deviceSettings; // 设备设置相关操作
	private UserCache userSettings; // 授权设置相关操作
	/**
	 * Request mode handed to WebServiceClient and checked in onResult; replies that carry any
	 * other mode are ignored.
	 */
	private final int defaultMode = 0;

	/**
	 * 提交设置报警
	 */
	private void submitAlarmSettings() {
		// Field order: notify, sound, vibrate, SOS, offline, low battery, fence entry, fence exit,
		// power-off, expiry, vibration alarm, then two fixed 1s, giving 13 fields. Example: only
		// notify, sound and SOS checked gives "1-1-0-1-0-0-0-0-0-0-0-1-1".
		String alarmSet = (cbWhetherOn.isChecked() ? "1" : "0")
						+ "-" + (cbSound.isChecked() ? "1" : "0")
						+ "-" + (cbVibrate.isChecked() ? "1" : "0")
						+ "-" + (cbSos.isChecked() ? "1" : "0")
						+ "-" + (cbOfflineAlarm.isChecked() ? "1" : "0")
						+ "-" + (cbLowPowerAlarm.isChecked() ? "1" : "0")
						+ "-" + (cbEntryFenceAlarm.isChecked() ? "1" : "0")
						+ "-" + (cbExitFenceAlarm.isChecked() ? "1" : "0")
						+ "-" + (cbPowerOffAlarm.isChecked() ? "1" : "0")
						+ "-" + (cbExpireAlarm.isChecked() ? "1" : "0")
						+ "-" + (cbVibrateAlarm.isChecked() ? "1" : "0")
						+ "-" + 1
						+ "-" + 1;
		// Returns early when every box matches the cached record: the user's with LoginMode 2, else
		// the device's. loadAlarmSettings fills only the record that matches the current mode.
		TreeMember saved = AppPreferences.getInstance().getInt("LoginMode") != 2 ? deviceInfo : userInfo;
		// The cached values are joined in the same order as alarmSet, so reordering one side
		// without the other makes every submit look like a change.
		if (alarmSet.equals(saved.getIsOpen() + "-" + saved.getIsSound() + "-" + saved.getIsShake() + "-"
				+ saved.getIsSOS() + "-" + saved.getIsOffLine() + "-" + saved.getIsLowbat() + "-"
				+ saved.getIsEnter() + "-" + saved.getIsExit() + "-" + saved.getIsPowerOff() + "-"
				+ saved.getIsExpired() + "-" + saved.getIsVibrate() + "-1-1"))
			return;

		// defaultMode routes the reply to the branch of onResult that saves the values locally and
		// closes the screen.
		WebServiceClient client = new WebServiceClient(activity, defaultMode, true,
				"UpdateDeviceAlarmSet");

		// Credentials come from the stored login preferences, not from this screen.
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		parameters.put("password",
				AppPreferences.getInstance().getString("LoginPwd"));

		// LoginMode 2 sends the selected device id with TypeId 0. Any other mode sends deviceId 0
		// with TypeId 1. loginType always carries the raw mode value.
		if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
			parameters.put("deviceId",
					AppPreferences.getInstance().getInt("SelectDeviceID"));
		} else {
			parameters.put("deviceId", 0);
		}
		parameters.put("loginType",
				AppPreferences.getInstance().getInt("LoginMode"));
		parameters.put("TypeId",
				(AppPreferences.getInstance().getInt("LoginMode") == 2) ? 0 : 1);
		parameters.put("alarmSet", alarmSet);
		// The listener is attached before execute so the reply reaches onResult.
		client.addListener(this);
		client.execute(parameters);
	}

	/**
	 * 加载报警设置
	 */
	private void loadAlarmSettings() {
		// Also applies the current theme to the title bar and divider. The cached record loaded
		// here is kept in a field and is later used for the unchanged check and the notify-toggle
		// check.
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(
				App.getInstance().getStyle().getBackgroundColor());
		// Outside LoginMode 2 the device record for SelectDeviceID drives the boxes. A box is
		// checked only when its field is exactly "1".
		if (AppPreferences.getInstance().getInt("LoginMode") != 2) {
			deviceSettings = new ConnectionClient();
			deviceInfo = deviceSettings.getDevice(AppPreferences.getInstance()
					.getInt("SelectDeviceID"));
			cbSos.setChecked(deviceInfo.getIsSOS().equals("1") ? true : false);
			cbVibrateAlarm.setChecked(deviceInfo.getIsVibrate().equals("1") ? true
					: false);
			cbOfflineAlarm.setChecked(deviceInfo.getIsOffLine().equals("1") ? true
					: false);
			cbLowPowerAlarm.setChecked(deviceInfo.getIsLowbat().equals("1") ? true
					: false);
			cbPowerOffAlarm.setChecked(deviceInfo.getIsPowerOff().equals("1") ? true
					: false);
			cbEntryFenceAlarm.setChecked(deviceInfo.getIsEnter().equals("1") ? true
					: false);
			cbExitFenceAlarm.setChecked(deviceInfo.getIsExit().equals("1") ? true
					: false);
			cbExpireAlarm.setChecked(deviceInfo.getIsExpired().equals("1") ? true
					: false);
			cbWhetherOn.setChecked(deviceInfo.getIsOpen().equals("1") ? true
					: false);
			cbSound.setChecked(deviceInfo.getIsSound().equals("1") ? true : false);
			cbVibrate.setChecked(deviceInfo.getIsShake().equals("1") ? true
					: false);
		} else {
			// In LoginMode 2 the user record for SelectUserID is used, with the same
			// "1"-means-checked mapping.
			userSettings = new UserCache();
			userInfo = userSettings.getUser(AppPreferences.getInstance()
					.getInt("SelectUserID"));
			cbSos.setChecked(userInfo.getIsSOS().equals("1") ? true : false);
			cbVibrateAlarm.setChecked(userInfo.getIsVibrate().equals("1") ? true
					: false);
			cbOfflineAlarm.setChecked(userInfo.getIsOffLine().equals("1") ? true
					: false);
			cbLowPowerAlarm.setChecked(userInfo.getIsLowbat().equals("1") ? true
					: false);
			cbPowerOffAlarm.setChecked(userInfo.getIsPowerOff().equals("1") ? true
					: false);
			cbEntryFenceAlarm.setChecked(userInfo.getIsEnter().equals("1") ? true
					: false);
			cbExitFenceAlarm.setChecked(userInfo.getIsExit().equals("1") ? true
					: false);
			cbExpireAlarm.setChecked(userInfo.getIsExpired().equals("1") ? true
					: false);
			cbWhetherOn.setChecked(userInfo.getIsOpen().equals("1") ? true
					: false);
			cbSound.setChecked(userInfo.getIsSound().equals("1") ? true : false);
			cbVibrate.setChecked(userInfo.getIsShake().equals("1") ? true : false);
		}
	}

	@Override
	public void onResult(String method, int mode, String result) {
		try {
			JSONObject resultObj = new JSONObject(result);
			// A Code other than 1 shows a failure toast and leaves the screen open. A missing Code
			// or unparseable text goes to the JSONException branch.
			if (mode == defaultMode) {
				if (resultObj.getInt("Code") == 1) {

					// 将设置的报警设置保存到设备列表中
					ContentValues values = new ContentValues();
					// The keys match the getter names read in loadAlarmSettings and use the same
					// "1"/"0" encoding, so reopening the screen restores these boxes.
					values.put("IsSOS", (cbSos.isChecked() ? "1" : "0"));
					values.put("IsVibrate",
							(cbVibrateAlarm.isChecked() ? "1" : "0"));
					values.put("IsOffLine",
							(cbOfflineAlarm.isChecked() ? "1" : "0"));
					values.put("IsLowbat",
							(cbLowPowerAlarm.isChecked() ? "1" : "0"));
					values.put("IsPowerOff",
							(cbPowerOffAlarm.isChecked() ? "1" : "0"));
					values.put("IsEnter",
							(cbEntryFenceAlarm.isChecked() ? "1" : "0"));
					values.put("IsExit", (cbExitFenceAlarm.isChecked() ? "1"
							: "0"));
					values.put("IsExpired", (cbExpireAlarm.isChecked() ? "1"
							: "0"));
					values.put("IsOpen", (cbWhetherOn.isChecked() ? "1" : "0"));
					values.put("IsSound", (cbSound.isChecked() ? "1" : "0"));
					values.put("IsShake", (cbVibrate.isChecked() ? "1" : "0"));
					// The same LoginMode test as in loadAlarmSettings picks the cache, so the
					// update goes to the record that was shown.
					if (AppPreferences.getInstance().getInt("LoginMode") != 2) {
						deviceSettings.updateDevice(AppPreferences
								.getInstance().getInt("SelectDeviceID"),
								values);

						// 添加或是停止推送服务
						if (!AppPreferences.getInstance().isEnabled()) {
							// The notify box is compared with the record loaded when the screen
							// opened. Turning it on from "0" starts MService, turning it off from
							// "1" stops it, and leaving it unchanged touches nothing. The whole
							// check is skipped when isEnabled() is true.
							if (cbWhetherOn.isChecked()
									&& deviceInfo.getIsOpen().equals("0")) {
								startService(new Intent(this, MService.class));
							} else if (!cbWhetherOn.isChecked()
									&& deviceInfo.getIsOpen().equals("1")) {
								stopService(new Intent(activity,
										MService.class));
							}
						}
					} else {
						userSettings.updateUser(AppPreferences.getInstance()
								.getInt("SelectUserID"), values);

						// 添加或是停止推送服务
						if (!AppPreferences.getInstance().isEnabled()) {
							// Same start/stop rule, applied against the user record.
							if (cbWhetherOn.isChecked()
									&& userInfo.getIsOpen().equals("0")) {
								startService(new Intent(this, MService.class));
							} else if (!cbWhetherOn.isChecked()
									&& userInfo.getIsOpen().equals("1")) {
								stopService(new Intent(activity,
										MService.class));
							}
						}
					}

					// 更新信息到首选项
					AppPreferences.getInstance().putBoolean("IsNoti",
							cbWhetherOn.isChecked());
					// IsNoti, written just above, is the flag App.initAfterLogin checks before
					// starting MService after the next login; sound and vibrate are stored beside
					// it.
					AppPreferences.getInstance().putBoolean("IsNotiSound",
							cbSound.isChecked());
					AppPreferences.getInstance().putBoolean("IsNotiVibrate",
							cbVibrate.isChecked());

					// The screen closes only here, after a successful reply has been saved.
					finishWithAnimation(R.anim.push_right_in,
							R.anim.push_right_out);
				} else {
					ToastUtils.makeText(R.string.alter_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed reply is reported with the same toast as a rejected update.
			ToastUtils.makeText(R.string.alter_fail).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The left button submits and then closes at once, without waiting for the reply. When
		// nothing changed, submitAlarmSettings returns early and the screen simply closes.
		case R.id.btn_left:
			submitAlarmSettings();

			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			break;
		// The right button only submits, so the screen stays open until a Code 1 reply arrives.
		// With no changes, pressing it does nothing.
		case R.id.btn_right:
			submitAlarmSettings();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_setting);
		// Registering with App lets App.finishAllActivities close this screen too.
		App.getInstance().addActivity(this);
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);

		// All checkboxes must be bound before loadAlarmSettings sets their states below.
		cbSos = (CheckBox) findViewById(R.id.cb_sos_alarm);
		cbVibrateAlarm = (CheckBox) findViewById(R.id.cb_vibrate_alarm);
		cbOfflineAlarm = (CheckBox) findViewById(R.id.cb_offline_alarm);
		cbLowPowerAlarm = (CheckBox) findViewById(R.id.cb_low_power_alarm);
		cbPowerOffAlarm = (CheckBox) findViewById(R.id.cb_power_off_alarm);
		cbEntryFenceAlarm = (CheckBox) findViewById(R.id.cb_entry_fence_alarm);
		cbExitFenceAlarm = (CheckBox) findViewById(R.id.cb_exit_fence_alarm);
		cbExpireAlarm = (CheckBox) findViewById(R.id.cb_expire_alarm);
		cbWhetherOn = (CheckBox) findViewById(R.id.cb_whether_on);
		cbSound = (CheckBox) findViewById(R.id.cb_sound);
		cbVibrate = (CheckBox) findViewById(R.id.cb_vibrate);

		loadAlarmSettings();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back works like the left button. Returning true consumes the key, so the default back
		// handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			submitAlarmSettings();

			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
