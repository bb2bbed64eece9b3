/*
 * Lets the user renew a device's service for a set amount through WeChat Pay or Alipay, then
 * refreshes the device's hire expiry date. onCreate loads the stored device and preselects the 60
 * button and WeChat. It fetches device info unless the stored expiry year is past 2100. The
 * confirm button sends a WxPay (tag 1) or AliPay (tag 2) order request, and onResult either hands
 * the returned fields to the WeChat SDK or runs the Alipay task on a worker thread. Success
 * arrives through the "com.yw.acsh.pay" broadcast or through payHandler; both disable confirm and
 * request GetDeviceInfo (tag 3), which updates and saves the new expiry date.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yw.acsh.wxapi.WXPayEntryActivity;
import com.yw.acsh2.R;

import java.util.HashMap;

import dao.ConnectionClient;

import org.json.JSONException;
import org.json.JSONObject;

import model.Device;

import app.common.AppPreferences;
import app.common.WebServiceClient;

import widget.ToastUtils;

public class Pay extends Activity implements WebServiceClient.ResultListener {
	private TextView hireExpireText;
	private TextView deviceNumText;
	private Button amount60Button, weixinButton, aliPayButton, confirmButton;

	/**
	 * 1 means WeChat Pay and 2 means Alipay; the value is the id that onCreate gives the chosen
	 * method button.
	 */
	private int payType;

	/**
	 * Taken from the selected amount button's id, which onCreate sets to 60.
	 */
	private double selectedAmount;
	private int deviceId;

	/**
	 * Device row read from deviceStore in onCreate; its expiry date is updated and saved when the
	 * server reports a new one.
	 */
	private Device hireInfo;
	private ConnectionClient deviceStore;

	IWXAPI wxApi;
	/**
	 * Result 1 means paid: confirm is locked and device info is fetched again to show the new
	 * expiry. Any other result re-enables confirm so the user can retry.
	 */
	private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.yw.acsh.pay")) {
				int result = intent.getIntExtra("Result", 0);
				if (result == 1) {
					confirmButton.setEnabled(false);
					confirmButton.setBackgroundResource(R.drawable.bg_btn_gray_r);
					hireExpireText.setText(R.string.recharge_confirming);
					requestDeviceInfo();
				} else {
					confirmButton.setEnabled(true);
				}
			}
		}
	};
	/**
	 * Receives the Alipay outcome from the worker thread (what is 1 on success, 0 otherwise) and
	 * updates the views on the thread that created the handler. Unlike the broadcast path, it then
	 * opens WXPayEntryActivity, passing the same value as "Result".
	 */
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {

				confirmButton.setEnabled(false);
				confirmButton.setBackgroundResource(R.drawable.bg_btn_gray_r);
				hireExpireText.setText(R.string.recharge_confirming);
				requestDeviceInfo();
			} else {
				confirmButton.setEnabled(true);
			}
			Intent intent = new Intent();
			intent.setClass(Pay.this, WXPayEntryActivity.class);
			intent.putExtra("Result", msg.what);
			startActivity(intent);
		}
	};

	/**
	 * Sent with tag 3. The device id is included only for login mode 2; otherwise "0" is sent.
	 */
	private void requestDeviceInfo() {

		WebServiceClient service = new WebServiceClient(this, 3, false,
				"GetDeviceInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		params.put("password",
				AppPreferences.getInstance().getString("LoginPwd"));
		if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
			params.put("deviceId", deviceId);
		} else {
			params.put("deviceId", "0");
		}
		params.put("loginType",
				AppPreferences.getInstance().getInt("LoginMode"));
		service.addListener(this);

		service.execute(params);
	}

	private void applyThemeColors() {
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(
				App.getInstance().getStyle().getBackgroundColor());
	}

	@Override
	public void onResult(String method, int tag, String result) {
		JSONObject resObj;
		try {
			resObj = new JSONObject(result);
			// Tag 1 is the WxPay order reply, 2 the AliPay reply and 3 GetDeviceInfo. Order
			// replies succeed with Code 0; device info succeeds with Code 1.
			if (tag == 1) {
				if (resObj.getInt("Code") == 0) {
					PayReq request = new PayReq();
					request.appId = AppPreferences.wechatAppId;
					request.partnerId = resObj.getString("partnerid");
					request.prepayId = resObj.getString("prepay_id");
					request.nonceStr = resObj.getString("nonce_str");
					request.timeStamp = resObj.getString("timestamp");
					request.packageValue = resObj.getString("package");
					request.sign = resObj.getString("sign");
					// The request is sent only if registering the app id succeeds, and confirm is
					// disabled while the payment is pending. If registration fails, nothing
					// happens and confirm stays enabled.
					boolean registered = wxApi
							.registerApp(AppPreferences.wechatAppId);
					if (registered) {
						confirmButton.setEnabled(false);
						wxApi.sendReq(request);
					}
				} else {
					Toast.makeText(Pay.this, resObj.getString("Message"), 3000)
							.show();
				}
			} else if (tag == 2) {
				if (resObj.getInt("Code") == 0) {
					// Order string passed unchanged to PayTask.pay.
					final String payInfo = resObj.getString("result");
					confirmButton.setEnabled(false);

					// PayTask.pay blocks until the user finishes paying, so it runs on its own
					// thread and reports back through payHandler.
					Runnable payRun = new Runnable() {
						@Override
						public void run() {
							PayTask aliPay = new PayTask(Pay.this);
							// 调用alipay的支付方法
							String result = aliPay.pay(payInfo, true);
							Log.i("Pay", result);
							// skip past "resultStatus={" to read the status code
							String payResult = result
									.substring(result.indexOf("resultStatus=")
											+ 14, result
											.indexOf("};memo="));
							// For example, "resultStatus={9000};memo={...}" gives substring(14,
							// 18) = "9000". Both 9000 and 8000 count as success; any other status
							// re-enables confirm.
							if (payResult.equals("9000")
									|| payResult.equals("8000")) {
								payHandler.sendEmptyMessage(1);
							} else {
								payHandler.sendEmptyMessage(0);
							}
						}
					};

					Thread aliPayThread = new Thread(payRun);
					aliPayThread.start();

				} else {
					Toast.makeText(Pay.this, resObj.getString("Message"), 3000)
							.show();
				}
			} else if (tag == 3) {
				if (resObj.getInt("Code") == 1) {

					// Nothing changes unless the server's date is non-empty and differs from the
					// stored one, so repeated requests do not rewrite the store.
					String hireExpireDate = resObj.getString("HireExpireDate");
					if (hireExpireDate != null && hireExpireDate.length() > 0) {
						if (!hireExpireDate.equals(this.hireInfo
								.getHireExpireDate())) {

							this.hireInfo.setHireExpireDate(resObj
									.getString("HireExpireDate"));
							hireExpireText.setText(this.hireInfo
									.getHireExpireDate());
							// Saves the new date so this screen reads it from the store the next
							// time it opens.
							deviceStore.updateDevice(this.hireInfo);
							try {
								// A year after 2100 greys the confirm button; for example,
								// "2199-12-31" parses as 2199. A date shorter than four
								// characters, or one with a non-numeric year, throws, and the
								// exception is only logged.
								if (this.hireInfo.getHireExpireDate() != null
										&& this.hireInfo
												.getHireExpireDate().length() > 0
										&& Integer.parseInt(this.hireInfo
												.getHireExpireDate()
												.substring(0, 4)) > 2100)

								{
									confirmButton
											.setBackgroundResource(R.drawable.bg_btn_gray_r);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
					}
				} else {
					ToastUtils.makeText(R.string.get_device_info_fail).show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requestWindowFeature throws once content has
		// been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay);
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
		}

		applyThemeColors();
		deviceStore = new ConnectionClient();
		// Loaded before the views are set up, because its serial number and expiry date fill the
		// views and go into the order requests.
		hireInfo = this.deviceStore.getDevice(deviceId);
		wxApi = WXAPIFactory.createWXAPI(this, AppPreferences.wechatAppId);

		amount60Button = (Button) findViewById(R.id.button_60);
		// Overwriting the view ids turns them into values: the amount button's id becomes the
		// price, and the method buttons' ids become payType.
		amount60Button.setId(60);

		weixinButton = (Button) findViewById(R.id.button_weixin);
		weixinButton.setId(1);

		aliPayButton = (Button) findViewById(R.id.button_ailpay);
		aliPayButton.setId(2);

		// Resets the amount button's look, then highlights the clicked one. With a single amount
		// button, selectedAmount is always 60 after this runs.
		View.OnClickListener buttonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				amount60Button
						.setBackgroundResource(R.drawable.select_pay);
				amount60Button.setTextColor(Color.BLACK);

				Button button = (Button) v;
				button.setBackgroundResource(R.drawable.select_pay_press);
				button.setTextColor(Color.WHITE);

				selectedAmount = button.getId();
			}
		};
		amount60Button.setOnClickListener(buttonClick);

		View.OnClickListener selectChange = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weixinButton
						.setBackgroundResource(R.drawable.cb_circle_normal);
				aliPayButton
						.setBackgroundResource(R.drawable.cb_circle_normal);

				Button button = (Button) v;
				button.setBackgroundResource(R.drawable.cb_circle_pressed);

				payType = button.getId();

			}
		};
		weixinButton.setOnClickListener(selectChange);

		aliPayButton.setOnClickListener(selectChange);
		// These programmatic clicks preselect 60 and WeChat, so selectedAmount and payType are set
		// before confirm can be used.
		amount60Button.performClick();
		weixinButton.performClick();

		findViewById(R.id.btn_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Pay.this.finish();
					}
				});

		confirmButton = (Button) findViewById(R.id.button_confrim);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// An expiry year past 2100 blocks another payment with a toast. If parsing
					// fails, the error is logged and the payment goes ahead.
					if (Pay.this.hireInfo
							.getHireExpireDate() != null
							&& Pay.this.hireInfo
									.getHireExpireDate().length() > 0
							&& Integer.parseInt(Pay.this.hireInfo
									.getHireExpireDate().substring(0, 4)) > 2100)

					{
						Toast.makeText(Pay.this,
								"已续费终身,无需再进行续费", 3000).show();
						return;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				AppPreferences.getInstance().putInt("PayType", 2);
				if (payType == 1) {
					// WeChat is used only when its app is installed; otherwise the click does
					// nothing.
					if (wxApi.isWXAppInstalled()) {
						WebServiceClient wxpayService;
						// The "iServer" preference decides which of two payment endpoints receives
						// the order.
						if (AppPreferences.getInstance().getInt(
								"iServer") == 1) {
							wxpayService = new WebServiceClient(
									Pay.this,
									"https://payment-one.example/service.asmx",
									1, true, "WxPay");
						} else {
							wxpayService = new WebServiceClient(
									Pay.this,
									"https://payment-two.example/service.asmx",
									1, true, "WxPay");
						}
						HashMap<String, Object> wxParams = new HashMap<String, Object>();
						wxParams.put("LoginName", AppPreferences
								.getInstance().getString(
										"LoginName"));
						wxParams.put("Password", AppPreferences
								.getInstance().getString("LoginPwd"));
						wxParams.put("LoginType", AppPreferences
								.getInstance().getInt("LoginMode"));
						wxParams.put("DeviceId", deviceId);
						wxParams.put("ObjType", "2");
						wxParams.put("SimNum", hireInfo.getSerialNumber());
						// The fee is sent as an integer 100 times the amount, so 60 becomes
						// "6000".
						wxParams.put("TotalFee", String
								.valueOf((int) (selectedAmount * 100)));
						wxpayService.addListener(Pay.this);
						wxpayService.execute(wxParams);
					}
				} else {
					WebServiceClient alipayService;
					if (AppPreferences.getInstance().getInt("iServer") == 1) {
						alipayService = new WebServiceClient(
								Pay.this,
								"https://payment-one.example/service.asmx", 2,
								true, "AliPay");
					} else {
						alipayService = new WebServiceClient(
								Pay.this,
								"https://payment-two.example/service.asmx", 2,
								true, "AliPay");
					}
					HashMap<String, Object> aliParams = new HashMap<String, Object>();
					aliParams.put("LoginName",
							AppPreferences.getInstance().getString(
									"LoginName"));
					aliParams.put("Password", AppPreferences.getInstance()
							.getString("LoginPwd"));
					aliParams.put("LoginType", AppPreferences.getInstance()
							.getInt("LoginMode"));
					aliParams.put("DeviceId", deviceId);
					aliParams.put("ObjType", "2");
					aliParams.put("SimNum", hireInfo.getSerialNumber());
					aliParams.put("WIDsubject", "爱车生活平台服务费");
					// Alipay receives the amount as the double's text, so 60 becomes "60.0".
					aliParams.put("WIDtotal_fee", String.valueOf(selectedAmount));
					alipayService.addListener(Pay.this);
					alipayService.execute(aliParams);
				}
			}
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.yw.acsh.pay");
		// Registered here and removed in onDestroy.
		registerReceiver(payResultReceiver, intentFilter);
		deviceNumText = (TextView) findViewById(R.id.tv_device_num);
		hireExpireText = (TextView) findViewById(R.id.tv_hireexpiredate);
		deviceNumText.setText(hireInfo.getSerialNumber());
		hireExpireText
				.setText(hireInfo.getHireExpireDate());
		// Skips the info request when the stored expiry year is past 2100. An empty date, or one
		// that fails to parse, still triggers the request.
		boolean needRequest = true;
		if (hireInfo.getHireExpireDate() != null
				&& hireInfo.getHireExpireDate().length() > 0) {
			try {
				if (Integer.parseInt(hireInfo.getHireExpireDate()
						.substring(0, 4)) > 2100) {
					confirmButton
							.setBackgroundResource(R.drawable.bg_btn_gray_r);
					needRequest = false;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		if (needRequest)
			requestDeviceInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterPayReceiver();

	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
	 * exception is caught and ignored.
	 */
	private void unregisterPayReceiver() {
		try {
			unregisterReceiver(payResultReceiver);
		} catch (Exception e) {

		}
	}
}
