/*
 * Lets a logged-in user change the password. The three fields are checked locally, then a
 * ChangePassword request is sent carrying the stored login name, stored password and login mode
 * together with the old and new values. While AppPreferences.isEnabled() is false, MService is
 * stopped as the request is sent; if IsNoti is set, it is started again in onResult whatever the
 * outcome. On Code 1 the new password replaces the stored LoginPwd, and also the current mode's
 * remembered password when remembering is on, before the screen slides closed. Each field has a
 * clear icon that a TextWatcher shows and hides.
 */
package com.yw.acsh;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.yw.acsh.service.MService;
import com.yw.acsh2.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.WebServiceClient;

import widget.ToastUtils;

public class ChangePwd extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener {

	private final int defaultValue = 0;

	/**
	 * The same object as this, set in onCreate; it is the context for the request and for stopping
	 * the service.
	 */
	private ChangePwd self;
	private EditText oldPwdEdit, newPwdEdit, confirmPwdEdit;
	private ImageView clearOldPwdIcon, clearNewPwdIcon, clearConfirmPwdIcon;

	private void applyTitleTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}

	@Override
	public void onResult(String sender, int resultId, String message) {
		try {
			JSONObject response = new JSONObject(message);

			if (resultId == 0) {
				int code = response.getInt("Code");
				if (code == 1) {
					// 更改已记住的密码
					AppPreferences.getInstance().putString("LoginPwd", newPwdEdit.getText().toString().trim());

					// LoginMode 1, 2 and 3 each have their own remembered-password key, written
					// only when that mode's remember flag is set. Any other mode updates LoginPwd
					// alone.
					switch (AppPreferences.getInstance().getInt("LoginMode")) {
					case 1:
						// IMEI
						if (AppPreferences.getInstance().getBoolean("IMEIRemPwd")) {
							AppPreferences.getInstance().putString("LoginIMEIPwd", newPwdEdit.getText().toString().trim());
						}
						break;
					case 2:
						// 用户名
						if (AppPreferences.getInstance().getBoolean("UserRemPwd")) {
							AppPreferences.getInstance().putString("LoginUserPwd", newPwdEdit.getText().toString().trim());
						}
						break;
					case 3:
						// 车牌
						if (AppPreferences.getInstance().getBoolean("CarPlateRemPwd")) {
							AppPreferences.getInstance().putString("LoginCarPlatePwd", newPwdEdit.getText().toString().trim());
						}
						break;
					}
					ToastUtils.makeText(R.string.updated_success).show(); // 保存成功

					// The service is stopped before the request, so success, failure and an
					// unreadable reply all restart it when notifications are on.
					if (!AppPreferences.getInstance().isEnabled()) {
						if (AppPreferences.getInstance().getBoolean("IsNoti")) {
							// 开启服务
							Intent intentService = new Intent(ChangePwd.this, MService.class);
							startService(intentService);
						}
					}

					// Only success closes the screen; on failure the user stays to retry.
					this.finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
				} else {
					// Any Code other than 1 counts as a failure, and the stored passwords stay as
					// they were.
					ToastUtils.makeText(R.string.alter_fail).show(); // 修改失败

					if (!AppPreferences.getInstance().isEnabled()) {
						if (AppPreferences.getInstance().getBoolean("IsNoti")) {
							// 开启服务
							Intent intentService = new Intent(ChangePwd.this, MService.class);
							startService(intentService);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtils.makeText(R.string.alter_fail).show(); // 修改失败
			if (!AppPreferences.getInstance().isEnabled()) {
				if (AppPreferences.getInstance().getBoolean("IsNoti")) {
					startService(new Intent(ChangePwd.this, MService.class));
				}
			}
		}
	}

	/**
	 * Any empty field makes this return with no message, so nothing is sent. Fields are trimmed,
	 * so spaces alone count as empty.
	 */
	private void submitPassword() {
		String oldPwd = oldPwdEdit.getText().toString().trim();
		String newPwd = newPwdEdit.getText().toString().trim();
		String confirmPwd = confirmPwdEdit.getText().toString().trim();
		if (TextUtils.isEmpty(oldPwd)) {
			return;
		}
		if (TextUtils.isEmpty(newPwd)) {
			return;
		}
		if (TextUtils.isEmpty(confirmPwd)) {
			return;
		}

		// The comparison runs on trimmed text, so 'abc ' and 'abc' count as the same password.
		if (!newPwd.equals(confirmPwd)) {
			ToastUtils.makeText(R.string.pwd_different).show();
		} else {
			// Only these exact strings are refused: '123456' is blocked, but '1234567' goes
			// through.
			if (newPwd.trim().equals("123") || newPwd.trim().equals("111") || newPwd.trim().equals("888888") || newPwd.trim().equals("666666") || newPwd.trim().equals("123123")
					|| newPwd.trim().equals("123456")) {
				Toast.makeText(ChangePwd.this, getResources().getString(R.string.password_simple_ps), Toast.LENGTH_SHORT).show();
			} else {
				// Request id 0 is the only id that onResult handles.
				WebServiceClient request = new WebServiceClient(self, 0, true, "ChangePassword");
				HashMap<String, Object> fields = new HashMap<String, Object>();
				fields.put("loginName", AppPreferences.getInstance().getString("LoginName"));
				// The stored current password is sent as the login credential, separate from the
				// oldPassword the user typed.
				fields.put("password", AppPreferences.getInstance().getString("LoginPwd"));
				fields.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
				fields.put("oldPassword", oldPwd);
				fields.put("newPassword", newPwd);
				request.addListener(this);
				request.execute(fields);

				// 停止服务
				if (!AppPreferences.getInstance().isEnabled()) {
					Intent intentService = new Intent(self, MService.class);
					self.stopService(intentService);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_ok:
			submitPassword();
			break;
		case R.id.iv1:
			// Clearing fires the field's TextWatcher, whose afterTextChanged hides this icon
			// again.
			oldPwdEdit.getText().clear();
			break;
		case R.id.iv2:
			newPwdEdit.getText().clear();
			break;
		case R.id.iv3:
			confirmPwdEdit.getText().clear();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		setContentView(R.layout.change_pwd);
		self = this;

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		clearOldPwdIcon = (ImageView) findViewById(R.id.iv1);
		clearNewPwdIcon = (ImageView) findViewById(R.id.iv2);
		clearConfirmPwdIcon = (ImageView) findViewById(R.id.iv3);

		clearOldPwdIcon.setOnClickListener(this);
		clearNewPwdIcon.setOnClickListener(this);
		clearConfirmPwdIcon.setOnClickListener(this);

		oldPwdEdit = (EditText) findViewById(R.id.et_pwd);
		newPwdEdit = (EditText) findViewById(R.id.et_pwd_new);
		confirmPwdEdit = (EditText) findViewById(R.id.et_pwds_new);

		// Any edit shows the clear icon. afterTextChanged hides it again when the trimmed text is
		// empty, so a field holding only spaces shows no icon.
		oldPwdEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearOldPwdIcon.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(oldPwdEdit.getText().toString().trim())) {
					clearOldPwdIcon.setVisibility(View.INVISIBLE);
				}
			}

		});

		newPwdEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearNewPwdIcon.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(newPwdEdit.getText().toString().trim())) {
					clearNewPwdIcon.setVisibility(View.INVISIBLE);
				}
			}

		});

		confirmPwdEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearConfirmPwdIcon.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(confirmPwdEdit.getText().toString().trim())) {
					clearConfirmPwdIcon.setVisibility(View.INVISIBLE);
				}
			}

		});
		
		applyTitleTheme();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back leaves with the same slide animation as the title-bar button.
			this.finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
