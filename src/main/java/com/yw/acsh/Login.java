/*
 * Collects a name, password and server address, requires each to be filled and the privacy box
 * ticked, then writes everything to AppPreferences and restarts the task at Loading. The
 * remembered values are kept per login mode, so each mode restores its own name and password in
 * onCreate. The map choice is a radio group whose button position decides both stored map values.
 */
package com.yw.acsh;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.yw.acsh2.R;

import app.common.AppPreferences;
import widget.ToastUtils;

// 登录界面: the extra "loginMode" is 1 device IMEI, 2 user account, 3 car plate. The requests
// themselves are Loading's auto-login sequence, which this screen hands on to.
public class Login extends BaseActivity implements View.OnClickListener {

	// The remembered name, password and remember flag of each mode, indexed by mode - 1.
	private static final String[] NAME_KEYS = { "LoginIMEI", "LoginUser", "LoginCarPlate" };
	private static final String[] PWD_KEYS = { "LoginIMEIPwd", "LoginUserPwd", "LoginCarPlatePwd" };
	private static final String[] REM_KEYS = { "IMEIRemPwd", "UserRemPwd", "CarPlateRemPwd" };
	/**
	 * The name field's hint for each mode, in the same order as the key arrays.
	 */
	private static final int[] NAME_HINTS = { R.string.IMEI_hint, R.string.user_hint, R.string.car_plate_hint };
	// MapTypeInt: 2 Baidu, 1 Gaode, 3 Google; MapType is the name sent as mapType.
	private static final int[] MAP_BUTTONS = { R.id.rb_gaode, R.id.rb_baidu, R.id.rb_google };
	/**
	 * Parallel to MAP_BUTTONS: the button at position i stores MapTypeInt i + 1 and MapType
	 * MAP_NAMES[i], e.g. rb_baidu at position 1 stores 2 and "Baidu".
	 */
	private static final String[] MAP_NAMES = { "Gaode", "Baidu", "Google" };

	private int loginMode;
	private EditText etName, etPwd, etServer;
	private CheckBox cbRemember, cbPrivacy;
	private RadioGroup rgMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Defaults to 1; the value must lie in 1 to 3, since it indexes the three-entry arrays as
		// loginMode - 1.
		loginMode = getIntent().getIntExtra("loginMode", 1);
		etName = (EditText) findViewById(R.id.et_name);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etServer = (EditText) findViewById(R.id.et_server);
		cbRemember = (CheckBox) findViewById(R.id.cb_remember);
		cbPrivacy = (CheckBox) findViewById(R.id.cb_privacy);
		rgMap = (RadioGroup) findViewById(R.id.rg_map);
		AppPreferences prefs = AppPreferences.getInstance();
		etName.setHint(NAME_HINTS[loginMode - 1]);
		etName.setText(prefs.getString(NAME_KEYS[loginMode - 1]));
		cbRemember.setChecked(prefs.getBoolean(REM_KEYS[loginMode - 1]));
		// The password is filled in only when remember was ticked for this mode last time.
		if (cbRemember.isChecked()) {
			etPwd.setText(prefs.getString(PWD_KEYS[loginMode - 1]));
		}
		etServer.setText(prefs.getString("Server"));
		int mapType = prefs.getInt("MapTypeInt");
		// A stored 3 checks rb_google; any value outside 1 to 3 falls back to rb_baidu.
		rgMap.check(MAP_BUTTONS[mapType >= 1 && mapType <= 3 ? mapType - 1 : 1]);
		cbPrivacy.setChecked(prefs.getBoolean("Privacy"));
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.rl_parent).setBackgroundResource(App.getInstance().getStyle().getLoginDrawable());
		findViewById(R.id.btn_login).setBackgroundResource(App.getInstance().getStyle().getButtonBackground());
	}

	@Override
	public void onClick(View v) {
		// Trimmed, so a field holding only spaces counts as empty.
		String name = etName.getText().toString().trim();
		String pwd = etPwd.getText().toString().trim();
		String server = etServer.getText().toString().trim();
		// The checks run in order and the first failure shows its toast and returns before
		// anything is saved.
		if (TextUtils.isEmpty(name)) {
			ToastUtils.makeText(R.string.username_cannot_be_null).show();
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			ToastUtils.makeText(R.string.password_cannot_be_null).show();
			return;
		}
		if (TextUtils.isEmpty(server)) {
			ToastUtils.makeText(R.string.server_cannot_be_null).show();
			return;
		}
		if (!cbPrivacy.isChecked()) {
			ToastUtils.makeText(R.string.privacy_content_check_alert).show();
			return;
		}
		AppPreferences prefs = AppPreferences.getInstance();
		// LoginName, LoginPwd and LoginMode hold this attempt's credentials whatever the remember
		// box says; the per-mode keys below hold what the form restores next time.
		prefs.putString("LoginName", name);
		prefs.putString("LoginPwd", pwd);
		prefs.putInt("LoginMode", loginMode);
		prefs.putString(NAME_KEYS[loginMode - 1], name);
		// With remember off the stored password of this mode is overwritten with "".
		prefs.putString(PWD_KEYS[loginMode - 1], cbRemember.isChecked() ? pwd : "");
		prefs.putBoolean(REM_KEYS[loginMode - 1], cbRemember.isChecked());
		// The address typed is the web service path every request is sent to.
		prefs.putString("Server", server);
		prefs.putString("ServerPath", server);
		// If no button matches the checked id, the earlier map values stay as they were.
		for (int i = 0; i < MAP_BUTTONS.length; i++) {
			if (rgMap.getCheckedRadioButtonId() == MAP_BUTTONS[i]) {
				prefs.putInt("MapTypeInt", i + 1);
				prefs.putString("MapType", MAP_NAMES[i]);
			}
		}
		// Only the first accepted login records Privacy and starts the SDKs; later logins skip
		// both.
		if (!prefs.getBoolean("Privacy")) {
			prefs.putBoolean("Privacy", true);
			App.getInstance().initSdks();
		}
		// Loading logs in with the stored values: the main screen on success, LoginMode with auto
		// login off on failure.
		prefs.putBoolean("LoginAuto", true);
		Intent intent = new Intent(this, Loading.class);
		// NEW_TASK with CLEAR_TASK drops the whole task, so Back from Loading cannot return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
