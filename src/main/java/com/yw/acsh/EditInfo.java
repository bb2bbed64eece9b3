/*
 * Edits one field of either the selected device or the selected user. onCreate loads the record
 * from the local cache, and the string resource id in the "Title" extra chooses the field.
 * loadCurrentValue copies that field into the text box and records its trimmed value as the
 * starting value. Saving sends all five fields of the record to the web service, the chosen one
 * taken from the input and the rest from the cached record. On code 1, onResult writes only the
 * edited column back to the local cache and closes the screen; otherwise a failure toast appears.
 * Leaving by the back key or the left button first asks for confirmation.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.yw.acsh2.R;

import java.util.HashMap;
import java.util.Map;

import dao.ConnectionClient;
import dao.UserCache;

import org.json.JSONException;
import org.json.JSONObject;

import model.Device;
import model.User;

import app.common.AppPreferences;
import app.common.WebServiceClient;

import widget.ConfirmDialog;
import widget.ToastUtils;

public class EditInfo extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener{
	/**
	 * Request type tags matched in onResult: 0 for a device update and 1 for a user update. They
	 * are numbered apart from mode, where 1 means device.
	 */
	private final int modeDevice = 0;
	private final int modeUser = 1;
	
	private Activity activity;
	private Device deviceInfo;
	private User userInfo;
	private EditText input;
	private ImageView clearButton;
	/**
	 * Copy of the "Type" extra; 1 selects the device branches in onCreate, loadCurrentValue and
	 * onClick.
	 */
	private int mode;
	TextView titleView;
	ConfirmDialog dialog;
	
	/**
	 * Trimmed text shown when the screen opened; saving the same text closes the screen without a
	 * request.
	 */
	private String original;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_info);
		
		App.getInstance().addActivity(this);
		
		activity = this;
		
		// Type 1 edits the selected device, any other value the selected user
		mode = getIntent().getIntExtra("Type", 1);
		if (mode == 1) {
			// Save copies the unedited fields from this record, so it has to be loaded before a
			// device save is sent.
			deviceInfo = new ConnectionClient().getDevice(AppPreferences.getInstance().getInt("SelectDeviceID"));
			
		}else {
			userInfo = new UserCache().getUser(AppPreferences.getInstance().getInt("SelectUserID"));
		}
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		
		findViewById(R.id.btn_right).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_title);
		// The "Title" extra is a string resource id used as the title and, all through this class,
		// to choose the edited field; the default 0 matches no field, so the input starts empty.
		titleView.setText(getIntent().getIntExtra("Title", 0));
		input = (EditText) findViewById(R.id.et);
		clearButton = (ImageView) findViewById(R.id.iv);
		clearButton.setOnClickListener(this);
		
		// The "Input_Type" extra is applied directly as the EditText input type, with 0 when
		// absent.
		input.setInputType(getIntent().getIntExtra("Input_Type", 0));
		
		input.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any change shows the clear button and afterTextChanged hides it again when the
				// trimmed text is blank, so it stays visible only for non-blank text; typing just
				// spaces shows it and hides it at once.
				clearButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(input.getText().toString().trim())) {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// Runs after the watcher is attached, so setText also sets the clear button to match the
		// loaded value.
		loadCurrentValue();
		
		applyTitleBackground();
	}
	
	
	private void confirmDiscard() {
		// An earlier dialog is cancelled first so two confirmations are never stacked.
		if (dialog != null)
			dialog.cancel();

		dialog = new ConfirmDialog(activity, R.string.sure_discard_edit);
		dialog.show();

		dialog.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Only the confirm button is wired here; confirming drops the edit and closes the
				// screen with the slide-out animation.
				finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}
	
	private void saveDeviceInfo() {
		final String input = this.input.getText().toString().trim();
		
		// Blank input is ignored: nothing is sent and the screen stays open.
		if (TextUtils.isEmpty(input)) return;
		
		// When the value is unchanged the screen is finished and nothing is sent.
		if (input.equals(original)) {
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return;
		}
		
		// Tagged modeDevice so the reply is handled by the device branch of onResult.
		WebServiceClient request = new WebServiceClient(activity, modeDevice, true, "UpdateDeviveInfo");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		// Login mode 2 sends the selected device id; every other mode sends the string "0".
		if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
			map.put("deviceId", AppPreferences.getInstance().getInt("SelectDeviceID"));
		}else {
			map.put("deviceId", "0");
		}
		map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		// Each of the five fields takes the input only if it is the edited one. For example, with
		// Title devicephone and input "555", cellPhone is "555" while deviceName, carNum,
		// carUserName and phoneNum come from the cached device.
		if (getIntent().getIntExtra("Title", 0) == R.string.devicename) {
			map.put("deviceName", input);
		}else {
			map.put("deviceName", deviceInfo.getDeviceName());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.devicecarno) {
			map.put("carNum", input);
		}else {
			map.put("carNum", deviceInfo.getCarNum());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.devicephone) {
			map.put("cellPhone", input);
		}else {
			map.put("cellPhone", deviceInfo.getCellPhone());
		}
		// In device mode the Contacts title edits carUserName; in user mode the same title edits
		// contact, which is filled from the first name.
		if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
			map.put("carUserName", input);
		}else {
			map.put("carUserName", deviceInfo.getCarUserName());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.contactphone) {
			map.put("phoneNum", input);
		}else {
			map.put("phoneNum", deviceInfo.getPhoneNum());
		}
		
		request.addListener(this);
		request.execute(map);
		
	}

	private void saveUserInfo() {
		final String input = this.input.getText().toString().trim();
		
		if (TextUtils.isEmpty(input)) return;
		
		if (input.equals(original)) {
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return;
		}
		
		// Tagged modeUser so the reply is handled by the user branch of onResult.
		WebServiceClient request = new WebServiceClient(activity, modeUser, true, "UpdateUserInfo");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		if (getIntent().getIntExtra("Title", 0) == R.string.user_name) {
			map.put("userName", input);
		}else {
			map.put("userName", userInfo.getUserName());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
			map.put("contact", input);
		}else {
			// The server's contact field is filled from the cached first name, matching what
			// loadCurrentValue shows for the Contacts title.
			map.put("contact", userInfo.getFirstName());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.PhoneNumber) {
			map.put("cellPhone", input);
		}else {
			map.put("cellPhone", userInfo.getCellPhone());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.email) {
			map.put("primaryEmail", input);
		}else {
			map.put("primaryEmail", userInfo.getPrimaryEmail());
		}
		if (getIntent().getIntExtra("Title", 0) == R.string.address) {
			map.put("address1", input);
		}else {
			map.put("address1", userInfo.getAddress());
		}
		
		request.addListener(this);
		request.execute(map);
		
	}
	
	/**
	 * When the title matches no field, the input stays empty, original becomes "", and save then
	 * refuses the blank value.
	 */
	private void loadCurrentValue() {
		if (mode == 1) {
			if (getIntent().getIntExtra("Title", 0) == R.string.devicename) {
				input.setText(deviceInfo.getDeviceName());
			}else if (getIntent().getIntExtra("Title", 0) == R.string.devicecarno) {
				input.setText(deviceInfo.getCarNum());
			}else if (getIntent().getIntExtra("Title", 0) == R.string.devicephone) {
				input.setText(deviceInfo.getCellPhone());
			}else if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
				input.setText(deviceInfo.getCarUserName());
			}else if (getIntent().getIntExtra("Title", 0) == R.string.contactphone) {
				input.setText(deviceInfo.getPhoneNum());
			}
		}else {
			if (getIntent().getIntExtra("Title", 0) == R.string.user_name) {
				input.setText(userInfo.getUserName());
			}else if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
				input.setText(userInfo.getFirstName());
			}else if (getIntent().getIntExtra("Title", 0) == R.string.PhoneNumber) {
				input.setText(userInfo.getCellPhone());
			}else if (getIntent().getIntExtra("Title", 0) == R.string.email) {
				input.setText(userInfo.getPrimaryEmail());
			}else if (getIntent().getIntExtra("Title", 0) == R.string.address) {
				input.setText(userInfo.getAddress());
			}
		}
		// Trimmed like the save methods' input, so surrounding spaces alone never count as a
		// change.
		original = input.getText().toString().trim();
	}
	
	private void applyTitleBackground() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}

	@Override
	public void onResult(String method, int type, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if(type == modeDevice) {
				int code = json.getInt("Code");
				if (code == 1) {
					// The input is read again when the reply arrives, and only the column for the
					// edited field is put into the values.
					String input = this.input.getText().toString().trim();
					ContentValues values = new ContentValues();
					if (getIntent().getIntExtra("Title", 0) == R.string.devicename) {
						values.put("DeviceName", input);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.devicecarno) {
						values.put("CarNum", input);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.devicephone) {
						values.put("CellPhone", input);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
						values.put("CarUserName", input);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.contactphone) {
						values.put("PhoneNum", input);
					}
					// Updates the cached device row by id, so other screens reading the cache see
					// the new value without a refetch.
					new ConnectionClient().updateDevice(deviceInfo.getDeviceId(), values);
					finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
				}else {
					// On a failed update the screen stays open with the text intact, so the user
					// can retry.
					ToastUtils.makeText(R.string.alter_fail).show();
				}
			}else if (type == modeUser) {
				int code = json.getInt("Code");
				if (code == 1) {
					String input = this.input.getText().toString().trim();
					ContentValues values = new ContentValues();
					if (getIntent().getIntExtra("Title", 0) == R.string.user_name) {
						values.put("UserName", input);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
						values.put("FirstName", input);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.PhoneNumber) {
						values.put("CellPhone", input);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.email) {
						values.put("PrimaryEmail", input);
					}
					if (getIntent().getIntExtra("Title", 0) == R.string.address) {
						values.put("Address", input);
					}
					new UserCache().updateUser(userInfo.getUserId(), values);
					finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
				}else {
					ToastUtils.makeText(R.string.alter_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that fails to parse gets the same failure toast as a rejected update.
			ToastUtils.makeText(R.string.alter_fail).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			confirmDiscard();
			break;
		case R.id.btn_right:
			if (mode == 1)
				saveDeviceInfo();
			else
				saveUserInfo();
			break;
		case R.id.iv:
			// Clearing the text fires the watcher, which hides the clear button again.
			input.getText().clear();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key goes through the same discard confirmation as the left button, and is
			// consumed.
			confirmDiscard();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
