/*
 * Runs the settings screen: most rows open another page, while version checking and logout are
 * handled here. onCreate sends a silent CheckVersion request. onResult tells silent and manual
 * checks apart by request id, stores the reported version, toggles the tv_have_new marker and, for
 * manual checks, shows either the upgrade dialog or the up-to-date dialog. Logout clears the
 * auto-login flag, closes the registered activities and opens Loading. When
 * AppPreferences.isEnabled() is true, it first calls ExitAndroid.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.yw.acsh.service.MService;
import com.yw.acsh2.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.WebServiceClient;

import widget.MessageDialog;
import widget.ConfigDialog;
import widget.ConfirmDialog;

/**
 * 系统设置
 */
public class Setting extends BaseActivity implements OnClickListener, WebServiceClient.ResultListener {
	private Activity activity;
	/** 最新的版本信息 */
	private int latestVersion;
	/** 下载链接 */
	private String downloadUrl;
	/**
	 * Each dialog field keeps the last instance, so its show method can cancel it before creating
	 * another.
	 */
	MessageDialog versionDialog;
	ConfigDialog upgradeDialog;
	/** 注销对话框 */
	ConfirmDialog quitDialog;
	/** 静默检测 */
	private final int modeSilent = 0;
	/** 手动检测 */
	private final int modeManual = 1;

	/**
	 * 版本检测
	 */
	private void checkVersion(int mode) {
		// mode becomes the request id, which onResult reads back to choose between silent and
		// manual handling.
		WebServiceClient client = new WebServiceClient(activity, mode, false, "CheckVersion");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		params.put("phoneType", 1);
		client.addListener(this);
		client.execute(params);
	}

	/**
	 * 展示已是最新版本对话框
	 */
	private void showLatestDialog() {
		if (versionDialog != null) versionDialog.cancel();
		versionDialog = new MessageDialog(activity, R.string.is_new_version, false);
		versionDialog.show();
		versionDialog.messageView.setGravity(Gravity.CENTER);
	}

	/**
	 * 展示升级对话框
	 */
	private void showUpgradeDialog() {
		if (upgradeDialog != null) upgradeDialog.cancel();

		upgradeDialog = new ConfigDialog(activity, getResources().getString(R.string.PS_new_version));
		// OK opens downloadUrl with ACTION_VIEW. onResult sets downloadUrl together with
		// latestVersion, which onClick checks before calling this method.
		upgradeDialog.setOnOKClickListener(new ConfigDialog.OnOkClickListener() {
			@Override
			public void onOkClick() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
				startActivity(intent);
			}
		});
		upgradeDialog.show();
		upgradeDialog.cancelButton.setText(R.string.later);
		upgradeDialog.okButton.setText(R.string.upgrade_now);
	}

	/**
	 * 应用主题(换肤)
	 */
	private void applyTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}

	/**
	 * 展示注销对话框
	 */
	private void showLogoutDialog() {
		if (quitDialog != null) quitDialog.cancel();
		quitDialog = new ConfirmDialog(activity, R.string.quit);
		quitDialog.show();
		quitDialog.confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				quitDialog.cancel();
				AppPreferences.getInstance().putBoolean("LoginAuto", false); // 清除自动登录标志
				if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
					AppPreferences.getInstance().putIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID"), ""); // 清空登录用户的车辆选中状态
				}
				App.getInstance().finishAllActivities();
				App.clearUserList();
				// When isEnabled() is false, MService is stopped and Loading opens at once.
				// Otherwise Loading opens only when the ExitAndroid reply arrives.
				if (!AppPreferences.getInstance().isEnabled()) {
					// 停止后台服务
					Intent intent = new Intent(activity, MService.class);
					stopService(intent);
					intent = new Intent(activity, Loading.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					// Uses request id 1 and a listener of its own, so this reply goes to the
					// anonymous listener and not to Setting.onResult.
					WebServiceClient client = new WebServiceClient(Setting.this, 1, false, "ExitAndroid");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("loginName", AppPreferences.getInstance().getString("LoginName"));
					params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
					params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
					params.put("appId", AppPreferences.getInstance().getPushId());
					client.addListener(new WebServiceClient.ResultListener() {
						@Override
						public void onResult(String method, int requestId, String result) { // 解绑操作完成时回调
							Intent intent = new Intent(activity, Loading.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
					client.execute(params);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_user_info:
			startActivity(new Intent(activity, UserInfo.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_offline_map:
			break;
		case R.id.rl_alarm_setting:
			startActivity(new Intent(activity, AlarmSetting.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_change_pwd:
			startActivity(new Intent(activity, ChangePwd.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_style_switch:
			startActivity(new Intent(activity, StyleSwitch.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rl_check_upgrade:
			// If an earlier check already found a newer version, the upgrade dialog opens without
			// a new request. Otherwise a manual check runs, and its reply chooses the dialog.
			if (getVersionCode() < latestVersion) {
				showUpgradeDialog();
			} else {
				checkVersion(modeManual);
			}
			break;
		case R.id.rl_instructions:
			startActivity(new Intent(activity, AppInstructions.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_logout:
			showLogoutDialog();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		App.getInstance().addActivity(this);
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.rl_user_info).setOnClickListener(this);
		findViewById(R.id.rl_offline_map).setOnClickListener(this);
		findViewById(R.id.rl_alarm_setting).setOnClickListener(this);
		findViewById(R.id.rl_change_pwd).setOnClickListener(this);
		findViewById(R.id.rl_style_switch).setOnClickListener(this);
		findViewById(R.id.rl_check_upgrade).setOnClickListener(this);
		findViewById(R.id.rl_instructions).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		// The user info row is shown only for LoginMode 2.
		if (AppPreferences.getInstance().getInt("LoginMode") != 2) {
			findViewById(R.id.rl_user_info).setVisibility(View.GONE);
		}
		// The privacy text is HTML from resources. LinkMovementMethod makes its links tappable,
		// and the color of the first ForegroundColorSpan, if there is one, becomes the link color.
		TextView tv = (TextView)findViewById(R.id.tv_privacy);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence charSequence = Html.fromHtml(getResources().getString(R.string.privacy_content2));
		ForegroundColorSpan[] spans = ((Spanned) charSequence).getSpans(0, charSequence.length(), ForegroundColorSpan.class);
		if (spans.length > 0) {
			tv.setLinkTextColor(spans[0].getForegroundColor());
		}
		tv.setText(charSequence);
		// The startup check only stores the version and toggles tv_have_new, without opening a
		// dialog.
		checkVersion(modeSilent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResult(String method, int requestId, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A Code other than 1, or a JSONException, leaves the marker and the stored version
			// unchanged.
			if (requestId == modeSilent) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					// An empty AppVersion hides the marker and keeps the earlier stored version.
					// Otherwise, for example, a reply of 12 against an installed 10 shows the
					// marker.
					if (TextUtils.isEmpty(jsonObject.getString("AppVersion"))) {
						findViewById(R.id.tv_have_new).setVisibility(View.GONE);
					} else {
						latestVersion = jsonObject.getInt("AppVersion");
						downloadUrl = jsonObject.getString("AppVersion");
						if (getVersionCode() < latestVersion) {
							findViewById(R.id.tv_have_new).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.tv_have_new).setVisibility(View.GONE);
						}
					}
				}
			} else if (requestId == modeManual) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					if (TextUtils.isEmpty(jsonObject.getString("AppVersion"))) {
						findViewById(R.id.tv_have_new).setVisibility(View.GONE);
					} else {
						latestVersion = jsonObject.getInt("AppVersion");
						downloadUrl = jsonObject.getString("AppVersion");
						if (getVersionCode() < latestVersion) {
							findViewById(R.id.tv_have_new).setVisibility(View.VISIBLE);
							showUpgradeDialog();
						} else {
							findViewById(R.id.tv_have_new).setVisibility(View.GONE);
							showLatestDialog();
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取版本号
	 * 
	 * @return
	 */
	public int getVersionCode() {
		// Reads the installed versionCode. Any failure is printed and 0 is returned, which makes
		// any positive latestVersion count as newer.
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applying the theme on every resume reapplies the current App style when returning from
		// another page, such as StyleSwitch.
		applyTheme();
	}
}
