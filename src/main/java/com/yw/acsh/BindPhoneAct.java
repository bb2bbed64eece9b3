/*
 * Binds a phone number to the record given by the ID and TypeID extras in two server steps. The
 * get-code button sends request 0 (UpdateGAPhoneCheck), and the OK button sends request 1
 * (UpdateGAPhone) with the typed code. Both replies come back to onResult, which branches on the
 * request id and then on the reply's state value. A successful code request starts a background
 * countdown that posts the seconds left to countdownHandler, which keeps the get-code button
 * greyed until the count reaches zero.
 */
package com.yw.acsh;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.yw.acsh2.R;

import java.util.HashMap;

import org.json.JSONObject;

import app.common.WebServiceClient;

public class BindPhoneAct extends Activity implements View.OnClickListener, WebServiceClient.ResultListener {
	// Service返回Json数据
	JSONObject response;
	private ImageButton backButton;
	private EditText phoneEdit, codeEdit;
	private Button getCodeButton, okButton;
	/**
	 * Holds at most one countdown at a time, because a new one is only started after the previous
	 * one is interrupted.
	 */
	private Thread countdownThread = null;
	/**
	 * Both are read from the launching Intent in onCreate, 0 when absent, and are sent with every
	 * request.
	 */
	private int id;
	private int typeId;

	/**
	 * Runs on the main thread, and msg.what is the number of seconds left. A value of 0 or -1
	 * restores the enabled yellow button; any other value shows it as sent with that count and
	 * disables it.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == -1 || msg.what == 0) {
				getCodeButton.setText(R.string.send_verification_code);
				getCodeButton.setTextColor(Color.WHITE);
				getCodeButton.setBackgroundResource(R.drawable.bg_yellow);
				getCodeButton.setEnabled(true);

			} else {
				getCodeButton.setText(getResources().getString(R.string.has_been_sent) + msg.what + "s");
				getCodeButton.setTextColor(Color.WHITE);
				getCodeButton.setBackgroundResource(R.drawable.bg_grey);
				getCodeButton.setEnabled(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bind_phone);

		backButton = (ImageButton) findViewById(R.id.btn_left);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		codeEdit = (EditText) findViewById(R.id.et_verification_code);
		getCodeButton = (Button) findViewById(R.id.bt_get_code);
		okButton = (Button) findViewById(R.id.bt_ok);

		backButton.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		id = getIntent().getIntExtra("ID", 0);
		typeId = getIntent().getIntExtra("TypeID", 0);
	}

	@Override
	public void onResult(String sender, int resultId, String message) {
		try {
			// resultId is the request id given to WebServiceClient in onClick: 0 for the code
			// request, 1 for the bind request.
			if (resultId == 0) {
				response = new JSONObject(message);
				int state = response.getInt("state");
				if (state == 1) {
					// Stopping a running countdown first keeps two threads from posting
					// alternating numbers to the same button.
					if (countdownThread != null) {
						countdownThread.interrupt();
					}
					countdownThread = new Thread(new Runnable() {
						public void run() {
							// The decrement comes before sending, so the first message is 59 and
							// the last is 0. That makes 60 messages one second apart, the last of
							// which re-enables the button.
							for (int i = 60; i > 0;) {
								i--;
								try {
									countdownHandler.sendEmptyMessage(i);
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
									// An interrupt ends the loop at once, and the button keeps its
									// last label until another message arrives.
									break;
								}
							}
						}
					});
					countdownThread.start();

					Toast.makeText(BindPhoneAct.this, R.string.code_sendSuccess, Toast.LENGTH_LONG).show();
				} else if (state == -1) {
					Toast.makeText(BindPhoneAct.this, R.string.phoneNumber_less_than_11_digits, Toast.LENGTH_LONG).show();
				} else if (state == 0) {
					Toast.makeText(BindPhoneAct.this, R.string.code_sendFailed, Toast.LENGTH_LONG).show();
				} else {
					// An unlisted state posts -1, which puts the button back to its send state.
					countdownHandler.sendEmptyMessage(-1);
				}
			} else if (resultId == 1) {
				response = new JSONObject(message);
				int state = response.getInt("state");
				if (state == 1) {
					Toast.makeText(BindPhoneAct.this, R.string.binding_success, Toast.LENGTH_LONG).show();
					// Only a successful bind closes the screen; every other state leaves it open
					// for another try.
					finish();
				} else if (state == -1) {
					Toast.makeText(BindPhoneAct.this, R.string.phone_number_and_verification_code_format_incorrect, Toast.LENGTH_LONG).show();
				} else if (state == -3) {
					Toast.makeText(BindPhoneAct.this, R.string.code_requests_frequent, Toast.LENGTH_LONG).show();
				} else if (state == -4) {
					Toast.makeText(BindPhoneAct.this, R.string.code_error, Toast.LENGTH_LONG).show();
				} else if (state == 0) {
					Toast.makeText(BindPhoneAct.this, R.string.binding_failed, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A reply that cannot be read is told like a failed one.
			Toast.makeText(BindPhoneAct.this, resultId == 0 ? R.string.code_sendFailed : R.string.binding_failed, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown stops with the screen, so nothing is posted to it once it is gone.
		if (countdownThread != null) {
			countdownThread.interrupt();
		}
		countdownHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_get_code:
			// A phone field holding only spaces counts as empty here.
			if (!TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
				// 获取验证码
				WebServiceClient request = new WebServiceClient(BindPhoneAct.this, 0, true, "UpdateGAPhoneCheck");
				HashMap<String, Object> fields = new HashMap<String, Object>();
				fields.put("ID", id);
				fields.put("TypeID", typeId);
				fields.put("PhoneNumber", phoneEdit.getText().toString());
				fields.put("LoginAPP", "ACSH2");
				request.addListener(BindPhoneAct.this);
				request.execute(fields);
			} else {
				Toast.makeText(this, getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_ok:
			if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
				Toast.makeText(this, getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(codeEdit.getText().toString().trim())) {
				Toast.makeText(this, getResources().getString(R.string.no_code), Toast.LENGTH_SHORT).show();
			} else {
				// 确定绑定
				WebServiceClient request = new WebServiceClient(BindPhoneAct.this, 1, true, "UpdateGAPhone");
				HashMap<String, Object> fields = new HashMap<String, Object>();
				fields.put("ID", id);
				fields.put("TypeID", typeId);
				fields.put("PhoneNumber", phoneEdit.getText().toString().trim());
				fields.put("checkNumber", codeEdit.getText().toString().trim());
				request.addListener(BindPhoneAct.this);
				request.execute(fields);
			}
			break;
		case R.id.btn_left:
			finish();
			break;
		}
	}
}
