/*
 * Shows the commands available for one device and sends them through web service calls. The list
 * is built from a JSON command set cached in preferences for the device's model and the current
 * locale, plus extra entries for certain models. Tapping an entry acts on its type: type 0 opens
 * another screen or an SMS activation dialog, type 1 confirms and sends a command with no
 * parameter, and type 2 opens an input dialog whose fields are joined with '|' and sent. Each
 * WebServiceClient call carries a request code, and onResult dispatches on that code. The
 * command-set reply fills the values used to pre-fill dialogs, and the format reply caches command
 * sets and rebuilds the list. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, keeps the unread-message badge current.
 */
package com.yw.acsh;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yw.acsh2.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dao.ConnectionClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.CommandItem;
import model.Device;

import app.common.AppPreferences;
import app.common.ImageDisplayListener;
import app.common.IconResolver;
import app.common.WebServiceClient;

import widget.CommandInputView;
import widget.ConfigDialog;
import widget.EditDialog;
import widget.ToastUtils;

/**
 * Acts as the result listener of every WebServiceClient it creates, so all replies arrive in
 * onResult.
 */
public class Command extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener {
	private ListView list;
	private Activity activity;
	private int deviceID;
	private Device device;
	private ConfigDialog configDialog;
	/**
	 * Request codes passed to each WebServiceClient and compared in onResult to tell the three
	 * calls apart.
	 */
	private final int GET_COMMAND_RESULT = 0;
	private final int COMMAND_SET = 1;
	private final int DEVICE_SET_FORMAT = 2;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true).cacheOnDisk(true).build();
	private ConnectionClient deviceManager = new ConnectionClient();
	private Adapter adapter;
	/**
	 * Entries in list order, appended by loadCommands; the adapter and the click handler both
	 * index it by row position.
	 */
	private List<CommandItem> command = new ArrayList<CommandItem>();
	/**
	 * Last sent parameter string for each command string, taken from the GetCommandSet reply; each
	 * value holds the fields joined by '|'.
	 */
	private Map<String, String> values = new HashMap<String, String>();
	private IconResolver mapper = new IconResolver();
	private TextView tv_unread_msg;
	/**
	 * Refreshes the badge whenever the unread-message broadcast arrives.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateMsg();
		}
	};

	class ViewHolder {
		ImageView iv;
		TextView tv_name;
	}

	private class Adapter extends BaseAdapter {
		private Context context;

		public Adapter(Context context) {
			this.context = context;
			// Initialises the shared loader with a default configuration before any row calls
			// displayImage; the adapter is created in onCreate after loadCommands.
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.command_item, parent, false);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			// A pic containing "http" is loaded as a remote image, with the launcher icon shown
			// for an empty URI or a failed load; any other pic, such as "audio_icon", is a name
			// that IconResolver maps to a drawable.
			if (command.get(position).getPic().contains("http")) {
				imageLoader.displayImage(command.get(position).getPic(), holder.iv,
						options, new ImageDisplayListener());
			} else {
				holder.iv.setImageResource(mapper.getIconResId(command.get(
						position).getPic()));
			}
			holder.tv_name.setText(command.get(position).getName());
			return convertView;
		}

		@Override
		public int getCount() {
			return command.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * The open input dialog, kept so that opening another one cancels it first and submitCommand
	 * can close it after sending.
	 */
	Dialog dialog;

	/**
	 * Builds a full-width, content-high dialog around a CommandInputView for the given item,
	 * pre-filled from the saved values, with one button to cancel and one to submit.
	 */
	private void showCommandDialog(CommandItem command) {
		if (dialog != null) {
			dialog.cancel();
		}
		View view = getLayoutInflater().inflate(R.layout.dialog_custom, null);
		dialog = new Dialog(Command.this, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Width and height are set on the window attributes here and applied through
		// onWindowAttributesChanged just before show.
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll);
		final CommandInputView cv = new CommandInputView(activity, command);
		ll.addView(cv.getView());
		// Runs after the input view is built so its fields exist to receive the saved values.
		fillInputs(cv);
		((TextView) view.findViewById(R.id.tv_title)).setText(command.getName());
		Button btn_a = (Button) view.findViewById(R.id.btn_a);
		Button btn_b = (Button) view.findViewById(R.id.btn_b);
		btn_a.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		btn_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The dialog closes only if submitCommand passes every field check and sends.
				submitCommand(cv);
			}
		});
		dialog.onWindowAttributesChanged(layoutParams);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Asks for this device's last sent values; the COMMAND_SET reply fills the values map.
	 */
	private void requestCommandSet() {
		WebServiceClient web = new WebServiceClient(activity, COMMAND_SET,
				true, "GetCommandSet");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		properties.put("password",
				AppPreferences.getInstance().getString("LoginPwd"));
		properties.put("loginType",
				AppPreferences.getInstance().getInt("LoginMode"));
		properties.put("deviceId", deviceID);
		web.addListener(this);
		web.execute(properties);
	}

	/**
	 * Sends no deviceId and asks for the command sets in the current locale; onResult stores one
	 * set per model the reply lists.
	 */
	private void requestDeviceSetFormat() {
		WebServiceClient web = new WebServiceClient(activity,
				DEVICE_SET_FORMAT, true, "GetDeviceSetFormat");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		properties.put("password",
				AppPreferences.getInstance().getString("LoginPwd"));
		properties.put("loginType",
				AppPreferences.getInstance().getInt("LoginMode"));
		// Same locale string as in the cache key of loadCommands and onResult, e.g. "en_US", so
		// stored sets are found again.
		properties.put("language", Locale.getDefault().toString());
		web.addListener(this);
		web.execute(properties);
	}

	/**
	 * The reply arrives under GET_COMMAND_RESULT.
	 */
	private void sendCommand(String command, String value, int way) {
		WebServiceClient web = new WebServiceClient(activity, GET_COMMAND_RESULT,
				true, "SendCommand");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		properties.put("password",
				AppPreferences.getInstance().getString("LoginPwd"));
		properties.put("loginType",
				AppPreferences.getInstance().getInt("LoginMode"));
		properties.put("deviceId", deviceID);
		properties.put("commandType", command);
		properties.put("commandParam", value);
		web.addListener(this);
		web.execute(properties);
	}

	/**
	 * Reads the cached set under prefix "DeviceSet" and a key such as "Model182Languageen_US" for
	 * model 182 in locale en_US, then appends a CommandItem for each entry of its "set" array.
	 */
	private void loadCommands(boolean fetch) {
		try {
			JSONObject object = new JSONObject(AppPreferences.getInstance().getPrefixedString("DeviceSet", "Model" + device.getModel() + "Language" + Locale.getDefault().toString()));
			JSONArray array = object.getJSONArray("set");
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = array.getJSONObject(i);
				CommandItem item = new CommandItem();
				item.setModel(device.getModel());
				item.setName(temp.getString("name"));
				item.setPic(temp.getString("pic"));
				item.setType(temp.getInt("type"));
				item.setCommand(temp.getString("command"));
				item.setRequest(temp.getInt("request"));
				item.setConfig(temp.getString("config"));
				// "msg" is optional in a set entry; every other field is required, and a missing
				// one throws and ends the loop.
				if (temp.has("msg"))
					item.setMsg(temp.getString("msg"));
				command.add(item);
			}
			// Models that get the long audio entry
			if (device.getModel() == 182 || device.getModel() == 5016 || device.getModel() == 162 || device.getModel() == 183 || device.getModel() == 107 || device.getModel() == 47 || device.getModel() == 192) {
				// Appended after the server entries, so it appears near the end of the list.
				CommandItem longAudioItem = new CommandItem();
				longAudioItem.setModel(device.getModel());
				longAudioItem.setName(getString(R.string.long_audio));
				longAudioItem.setPic("audio_icon");
				longAudioItem.setType(0);
				longAudioItem.setCommand("long_audio");
				longAudioItem.setRequest(0);
				longAudioItem.setConfig("");
				command.add(longAudioItem);
			}
			// Model 182 also gets the offline activation entry, placed after long audio.
			if (device.getModel() == 182) {
				CommandItem item = new CommandItem();
				item.setModel(device.getModel());
				item.setName(getString(R.string.offline_activation));
				item.setPic("lxjh_icon");
				item.setType(0);
				item.setCommand("offline_activation");
				item.setRequest(0);
				item.setConfig("");
				command.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A non-empty list triggers a fetch of the last sent values. An empty list triggers a
		// format download only when fetch is true, and that reply calls loadCommands(false), so a
		// set that is still empty does not start another download.
		if (command.size() > 0)
			requestCommandSet();
		else {
			if (fetch)
				requestDeviceSetFormat();
		}
	}

	// Restores the last sent values of a command, separated by '|'
	private void fillInputs(CommandInputView view) {
		// Commands with no saved value keep the input view's own defaults.
		if (!values.containsKey(view.command.getCommand()))
			return;
		String str = values.get(view.command.getCommand());
		// The regex needs the escaped pipe; "12|ON|x" gives three groups. String.split drops
		// trailing empty strings, so "12||" gives one group, and the i < group.length checks skip
		// fields with no saved part.
		String[] group = str.split("\\|");
		System.out.println("size:" + view.types.size());
		for (int i = 0; i < view.types.size(); i++) {
			switch (view.types.get(i)) {
			case 0:
				EditText et = (EditText) view.views.get(i);
				if (i < group.length)
					et.setText(group[i]);
				break;
			case 1:
				Spinner spinner = (Spinner) view.views.get(i);
				if (i < group.length) {
					// The sixth '-'-separated field of a spinner config is its comma-separated
					// option names; the first name equal to the saved part is selected, and no
					// match leaves the selection unchanged.
					String[] data = view.configs[i].split("-");
					String[] names = data[5].split(",");
					for (int k = 0; k < names.length; k++) {
						if (names[k].equals(group[i])) {
							spinner.setSelection(k);
							break;
						}
					}
				}
				break;
			case 2:
				EditText et1 = (EditText) view.views.get(i);
				if (i < group.length)
					et1.setText(group[i]);
				break;
			}
		}
	}

	private void registerUnreadReceiver() {
		IntentFilter filter = new IntentFilter("ACSH2.BrodcastForUnreadMsg");
		// Priority only affects ordering when the broadcast is sent as an ordered broadcast.
		filter.setPriority(5);
		registerReceiver(unreadReceiver, filter);
	}

	private void applyTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(
				App.getInstance().getStyle().getBackgroundColor());
	}

	/**
	 * The unread count is stored per selected user: 150 shows "99+", 7 shows "7", and zero or less
	 * hides the badge.
	 */
	private void updateMsg() {
		if (AppPreferences.getInstance().getLoginInt("UnReadMsg", AppPreferences.getInstance().getInt("SelectUserID")) > 0) {
			if (AppPreferences.getInstance().getLoginInt("UnReadMsg", AppPreferences.getInstance().getInt("SelectUserID")) > 99) {
				tv_unread_msg.setText("99+");
			} else {
				tv_unread_msg.setText(String.valueOf(AppPreferences
						.getInstance().getLoginInt("UnReadMsg", AppPreferences.getInstance().getInt("SelectUserID"))));
			}
			tv_unread_msg.setVisibility(View.VISIBLE);
		} else {
			tv_unread_msg.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.command);
		App.getInstance().addActivity(this);
		// Falls back to the selected device from preferences when the intent carries no DeviceID.
		deviceID = getIntent().getIntExtra("DeviceID", -1);
		if (deviceID == -1)
			deviceID = AppPreferences.getInstance().getInt("SelectDeviceID");
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		tv_unread_msg = (TextView) findViewById(R.id.tv_unread_msg);
		list = (ListView) findViewById(R.id.lv);
		applyTheme();
		// The device must be loaded before loadCommands, which reads its model.
		device = deviceManager.getDevice(deviceID);
		loadCommands(true);
		adapter = new Adapter(activity);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Dispatches on the entry type; 2 opens the input dialog, and any type other than
				// 0, 1 or 2 does nothing.
				switch (command.get(position).getType()) {
				case 0:
					if (command.get(position).getCommand()
							.equals("long_audio")) {
						Intent intent = new Intent(activity, Audio.class);
						intent.putExtra("DeviceID", deviceID);
						startActivity(intent);
					} else if (command.get(position).getCommand()
							.equals("offline_activation")) {
						EditDialog dialog = new EditDialog(activity,
								R.string.offline_activation);
						dialog.setOnETClickListener(new EditDialog.OnEtClickListener() {

							@Override
							public void onEtClick(final String phone) {
								if (TextUtils.isEmpty(phone)) {
									ToastUtils.makeText(R.string.input_phone_num).show();
									return;
								}
								// The phone number is saved per device so the next opening of this
								// dialog pre-fills it.
								AppPreferences.getInstance().putString(
										"ALAPhone DeviceID" + String.valueOf(deviceID),
										phone);
								// Offline activation is sent to the device by SMS
								SmsManager manager = SmsManager.getDefault();
								manager.sendTextMessage(phone, null, "LMT,0#",
										null, null);
							}
						});
						dialog.show();
						// The field is set up for phone input and filled with the number saved for
						// this device.
						dialog.editText.setInputType(InputType.TYPE_CLASS_PHONE);
						dialog.editText.setHint(R.string.PhoneNumber);
						dialog.editText.setText(AppPreferences.getInstance().getString(
								"ALAPhone DeviceID" + String.valueOf(deviceID)));
					} else {
						// Any other type 0 entry passes its command string to CommandWeb as the
						// "url" extra.
						Intent intent = new Intent(activity, CommandWeb.class);
						intent.putExtra("url", command.get(position)
								.getCommand());
						startActivity(intent);
					}
					break;
				case 1:
					configDialog = new ConfigDialog(activity, command
							.get(position).getName());
					configDialog
							.setOnOKClickListener(new ConfigDialog.OnOkClickListener() {

								@Override
								public void onOkClick() {
									// Type 1 commands are sent with an empty parameter once the
									// user confirms.
									sendCommand(command.get(position)
											.getCommand(), "", command.get(
											position).getRequest());
								}
							});
					configDialog.show();
					// Shows the item's config text as the confirmation body.
					configDialog.contentText.setText(command.get(position).getConfig());
					configDialog.contentText.setVisibility(View.VISIBLE);
					break;
				case 2:
					showCommandDialog(command.get(position));
					break;
				}
			}
		});
		registerUnreadReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterUnreadReceiver();
	}

	/**
	 * Walks the fields in order and appends each value with '|' between them, so a text "10", a
	 * spinner on the second of "A,B" and a text "x" give "10|B|x". A failed check shows a toast
	 * and returns without sending, leaving the dialog open.
	 */
	private void submitCommand(CommandInputView view) {
		String value = "";
		for (int i = 0; i < view.types.size(); i++) {
			switch (view.types.get(i)) {
			case 0:
				EditText et = (EditText) view.views.get(i);
				if (view.checkFormat(view.configs[i], et.getText().toString())) {
					value += et.getText().toString();
				} else {
					ToastUtils.makeText(R.string.entered_correctly_please).show();
					return;
				}
				break;
			case 1:
				Spinner spinner = (Spinner) view.views.get(i);
				String[] data = view.configs[i].split("-");
				// Uses the same config field as fillInputs, so a sent name is restored as the same
				// selection later.
				String[] names = data[5].split(",");
				value += names[spinner.getSelectedItemPosition()];
				break;
			case 2:
				EditText et1 = (EditText) view.views.get(i);
				if (view.checkNotEmpty(view.configs[i], et1.getText().toString())) {
					value += et1.getText().toString();
				} else {
					ToastUtils.makeText(R.string.no_null).show();
					return;
				}
				break;
			}
			// No separator is added after the last field.
			if (i < view.types.size() - 1) {
				value += "|";
			}
		}
		sendCommand(view.command.getCommand(), value, view.command.getRequest());
		dialog.cancel();
	}

	@Override
	public void onResult(String method, int requestCode, String response) {
		try {
			JSONObject object = new JSONObject(response);
			if (requestCode == GET_COMMAND_RESULT) {
				int code = object.getInt("Code");
				// A successful send refreshes the saved values so the next dialog pre-fills with
				// what was just sent.
				if (code == 1) {
					ToastUtils.makeText(R.string.commandsendsuccess)
							.show();
					requestCommandSet();
				} else if (code == 13) {
					ToastUtils.makeText(R.string.commandsend_save)
							.show();
				} else {
					ToastUtils.makeText(R.string.commandSendError)
							.show();
				}
			} else if (requestCode == COMMAND_SET) {
				int code = object.getInt("Code");
				if (code == 1) {
					JSONArray array = object.getJSONArray("List");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						// When a command repeats, the later entry's value replaces the earlier
						// one.
						values.put(item.getString("Command"), item.getString("Value"));
					}
				}
			} else if (requestCode == DEVICE_SET_FORMAT) {
				int code = object.getInt("Code");
				if (code == 1) {
					JSONArray array = object.getJSONArray("list");
					// Walking backwards means that, if two entries share a model, the one earliest
					// in the array is written last and kept.
					for (int i = array.length() - 1; i >= 0; i--) {
						JSONObject item = array.getJSONObject(i);
						AppPreferences.getInstance().putPrefixedString("DeviceSet", "Model" + item.getString("model") + "Language" + Locale.getDefault().toString(),
								item.toString());
					}
					// Rebuilds the list from the freshly cached set, then redraws it.
					loadCommands(false);
					adapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_right:
			// Clears the selected user's unread count before opening the command record screen.
			AppPreferences.getInstance().putLoginInt("UnReadMsg", AppPreferences.getInstance().getInt("SelectUserID"), 0);
			startActivity(new Intent(activity, CommandRecord.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the key-down event is consumed, closing the screen with the same animation as
			// the left button.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Theme and badge are refreshed on every resume, so changes made on other screens show
		// here.
		applyTheme();
		updateMsg();
	}

	private void unregisterUnreadReceiver() {
		// Any exception from unregistering, for example when the receiver is not registered, is
		// swallowed.
		try {
			unregisterReceiver(unreadReceiver);
		} catch (Exception e) {
		}
	}

}
