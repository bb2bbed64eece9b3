/*
 * Shows the login-method screen. Each of three buttons opens Login with a loginMode extra of 1, 2
 * or 3, and the screen is styled from App's current style. The activity never calls finish, so it
 * stays on the back stack behind Login.
 */
package com.yw.acsh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.yw.acsh2.R;

// 登录方式界面
public class LoginMode extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in onCreate and used as the context for the Login intents.
	 */
	private LoginMode activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_mode);
		activity = this;
		findViewById(R.id.btn_IMEI_login).setOnClickListener(this);
		findViewById(R.id.btn_user_login).setOnClickListener(this);
		findViewById(R.id.btn_car_plate_login).setOnClickListener(this);
		// The theme is applied after the listeners are set; it changes only the backgrounds, the
		// logo and the text colours.
		applyTheme();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Ids that match no button fall to default and do nothing.
		switch (v.getId()) {
		case R.id.btn_IMEI_login:
			intent = new Intent(activity, Login.class);
			intent.putExtra("loginMode", 1);// Mode字段传递登录方式，1为通过识别码登录，2为通过用户登录,3为通过车牌登录
			startActivity(intent);
			break;
		case R.id.btn_user_login:
			intent = new Intent(activity, Login.class);
			intent.putExtra("loginMode", 2);
			startActivity(intent);
			break;
		case R.id.btn_car_plate_login:
			intent = new Intent(activity, Login.class);
			intent.putExtra("loginMode", 3);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	// 应用主题
	private void applyTheme() {
		View parentLayout = findViewById(R.id.rl_parent);
		parentLayout.setBackgroundResource(App.getInstance().getStyle().getLoginDrawable());
		ImageView ivLogo = (ImageView) findViewById(R.id.iv_logo);
		ivLogo.setImageResource(App.getInstance().getStyle().getLogoDrawable());
		findViewById(R.id.btn_IMEI_login).setBackgroundResource(App.getInstance().getStyle().getButtonBackground());
		// The user and plate buttons share the header-button background and the accent text
		// colour, which sets them apart from the identification-code button.
		findViewById(R.id.btn_user_login).setBackgroundResource(App.getInstance().getStyle().getHeaderButtonBackground());
		Button btnUserLogin = (Button) findViewById(R.id.btn_user_login);
		btnUserLogin.setTextColor(getResources().getColor(App.getInstance().getStyle().getAccentColor()));
		findViewById(R.id.btn_car_plate_login).setBackgroundResource(App.getInstance().getStyle().getHeaderButtonBackground());
		Button btnCarPlateLogin = (Button) findViewById(R.id.btn_car_plate_login);
		btnCarPlateLogin.setTextColor(getResources().getColor(App.getInstance().getStyle().getAccentColor()));
	}
}
