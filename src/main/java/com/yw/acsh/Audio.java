/*
 * Voice message screen for one device. It loads the device's voice list in pages of 30, polls for
 * newer voices every 5 seconds while resumed, and sends record commands. All replies arrive in
 * onResult, split by request mode. The list mode prepends a page and records the newest id. The
 * new mode appends only voices with higher ids. The command mode shows a toast. newestVoiceId
 * links the two: polling does nothing until a list reply has set it.
 */
package com.yw.acsh;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.acsh2.R;
import com.yw.audio.MListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.voice.AudioAdapter;
import app.voice.AudioMessage;

import dao.ConnectionClient;

import model.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.WebServiceClient;
import widget.ToastUtils;

public class Audio extends BaseActivity implements WebServiceClient.ResultListener, View.OnClickListener {
	
	private Activity activity;
	private AudioAdapter adapter; // 适配器
	private MListView listView; // 列表
	private List<AudioMessage> voices = new ArrayList<AudioMessage>(); // 音频消息
	private Device deviceInfo; // 设备信息
	private int deviceId; // 设备ID
	/**
	 * -1 means no list reply has arrived yet, which blocks loadNewVoice. It becomes 0 when the
	 * server reports no voices, otherwise the newest id seen.
	 */
	private int newestVoiceId = -1; // ID
	/**
	 * Each message triggers a poll for voices newer than newestVoiceId. It runs on the thread
	 * that created the handler.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				loadNewVoice();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}; // 消息处理
	/**
	 * Recreated in each onResume and interrupted in onPause.
	 */
	private Thread refreshThread = null; // 刷新线程
	private int pageNo = 1; // 页码
	/**
	 * Marks that the pending list reply came from pull-to-refresh. That reply ends the refresh
	 * animation instead of scrolling to the bottom.
	 */
	private boolean refreshing = false; // 刷新阀值
	private ConnectionClient deviceManager = new ConnectionClient(); // 设备连接
	Dialog longAudioDialog; // 5016/107 语音时长提示框

	/**
	 * 加载音频列表
	 */
	private void loadVoiceList() {
		// pageNo starts at 1 and grows by one on each pull-to-refresh, with 30 voices per page.
		WebServiceClient client = new WebServiceClient(this, modeList, null,
				"GetVoiceList");

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", deviceId);
		parameters.put("PageNo", pageNo);
		parameters.put("PageCount", 30);

		client.addListener(this);
		client.execute(parameters);
	}
	
	/**
	 * 请求模式
	 */
	private final int modeList = 0; // 列表模式
	/**
	 * onResult tells replies apart by these values, so each mode must stay distinct.
	 */
	private final int modeNew = 2; // 新消息模式
	private final int modeCommand = 5; // 指令模式

	/**
	 * 加载新语音
	 */
	private void loadNewVoice() {
		// 如果没有新消息则退出
		if (newestVoiceId == -1)
			return;

		// 初始化客户端 并 发起请求获取新的消息
		WebServiceClient client = new WebServiceClient(this, modeNew, false,
				"GetVoiceNew");

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", deviceId);
		parameters.put("VoiceId", newestVoiceId);

		client.addListener(this);
		client.execute(parameters);
	}
	
	/**
	 * 显示录音时长提示框
	 */
	private void showLongAudioDialog() {
		// Any earlier dialog is cancelled before a new one replaces the field.
		if (null != longAudioDialog)
			longAudioDialog.cancel();

		// 设置布局
		View view = getLayoutInflater().inflate(R.layout.dialog_custom, null);
		longAudioDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		longAudioDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = longAudioDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// 提示标题
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText(R.string.long_audio);

		// 预定长度
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll);
		// Spinner position 0 is 30 seconds and position 1 is 60 seconds.
		String[] strArr = new String[] { "30" + getString(R.string.s),
				"60" + getString(R.string.s) };
		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, strArr);
		final Spinner spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		ll.addView(spinner);

		// 确认/取消
		Button btnA = (Button) view.findViewById(R.id.btn_a);
		Button btnB = (Button) view.findViewById(R.id.btn_b);

		// 监听取消按钮
		btnA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				longAudioDialog.cancel();
			}
		});

		// 监听确定按钮则发送录音指令
		btnB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any position other than 0 or 1 falls back to "30".
				int n = spinner.getSelectedItemPosition();
				String s = "30";
				if (n == 0) {
					s = "30";
				} else if (n == 1) {
					s = "60";
				}

				// 指令发送
				sendCommand("SREC", s);

				longAudioDialog.cancel();
			}
		});
		longAudioDialog.onWindowAttributesChanged(lp);
		longAudioDialog.setCanceledOnTouchOutside(true);
		longAudioDialog.show();

	}
	
	/**
	 * 指令发送
	 * 
	 * @param commandType
	 * @param commandParam
	 */
	private void sendCommand(String commandType, String commandParam) {
		WebServiceClient client = new WebServiceClient(activity, modeCommand, true,
				"SendCommand");

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("loginName",
				AppPreferences.getInstance().getString("LoginName"));
		parameters.put("password",
				AppPreferences.getInstance().getString("LoginPwd"));
		parameters.put("loginType",
				AppPreferences.getInstance().getInt("LoginMode"));
		parameters.put("deviceId", deviceId);
		parameters.put("commandType", commandType);
		parameters.put("commandParam", commandParam);

		client.addListener(this);
		client.execute(parameters);

	}
	
	@Override
	public void onResult(String method, int mode, String result) {
		try {
			// List replies use "state" with 0 for success, while command replies use "Code".
			if (mode == modeList) {
				JSONObject resultObj = new JSONObject(result);
				int code = resultObj.getInt("state");
				if (code == 0) {
					JSONArray jsonArray = resultObj.getJSONArray("arr");
					JSONObject jsonObj = null;

					AudioMessage message = null;
					// Each item is inserted at index 0, and the first item parsed into an empty
					// list sets newestVoiceId. Example: ids [12,11,10] on an empty list give
					// voices [10,11,12] and newestVoiceId 12. A later page [9,8] gives
					// [8,9,10,11,12] and leaves the id at 12.
					for (int i = 0; i < jsonArray.length(); i++) {
						// 获取音频消息的配置对象
						jsonObj = jsonArray.getJSONObject(i);
						
						message = new AudioMessage();

						// 设置ID、编号、创建时间、长度、类型等信息
						message.setId(jsonObj.getString("VoiceId"));
						if (voices.size() == 0) {
							newestVoiceId = Integer.parseInt(message.getId());
						}
						message.setPath(jsonObj.getString("Path"));
						message.setSendTime(jsonObj.getString("CreateTime"));
						message.setLength(jsonObj.getString("Length"));
						if (jsonObj.getString("Source").equals("1")) {
							message.setRight(false);
						} else {
							message.setRight(true);
						}

						// 设置选择的ID
						if (voices.size() == 0) {
							newestVoiceId = Integer.parseInt(message.getId());
						}

						// 将消息插入列表
						voices.add(0, message);
					}

					adapter.notifyDataSetChanged();

					// After a pull-to-refresh the position is kept; the first load scrolls to the
					// last item.
					if (refreshing) {
						listView.onRefreshComplete();
						refreshing = false;
					} else {
						listView.setSelection(listView.getCount() - 1);
					}
				} else if (code == 2002) {
					// 提示无语音需要加载，标记刷新完毕
					Toast.makeText(this, R.string.no_result, 3000).show();
					// State 2002 shows a "no result" toast and ends any refresh in progress.
					if (refreshing) {
						listView.onRefreshComplete();
						refreshing = false;
					}

					// 如果没有选择消息ID则赋默认值
					if (newestVoiceId == -1) {
						// Setting 0 lets polling start even when the device has no voices yet.
						newestVoiceId = 0;
					}
				}
			} else if (mode == modeNew) {
				JSONObject resultObj = new JSONObject(result);
				int code = resultObj.getInt("state");
				if (code == 0) {
					JSONArray jsonArray = resultObj.getJSONArray("arr");
					JSONObject jsonObj = null;

					AudioMessage message = null;
					for (int i = 0; i < jsonArray.length(); i++) {
						// 获取音频消息的配置对象
						jsonObj = jsonArray.getJSONObject(i);
						// A poll that overlapped the one before brings voices that one added.
						if (Integer.parseInt(jsonObj.getString("VoiceId")) <= newestVoiceId)
							continue;

						// Voices that pass the id check are appended at the end, below the
						// existing ones.
						message = new AudioMessage();

						// 设置ID、编号、创建时间、长度、类型等信息
						message.setId(jsonObj.getString("VoiceId"));
						message.setPath(jsonObj.getString("Path"));
						message.setSendTime(jsonObj.getString("CreateTime"));
						if (jsonObj.getString("Source").equals("1")) {
							message.setRight(false);
						} else {
							message.setRight(true);
						}
						// Polled voices always get length "6", since the reply's Length field is
						// not read here.
						message.setLength("6");

						// 设置当前ID
						newestVoiceId = Integer.parseInt(message.getId());

						// 将消息插入列表
						voices.add(message);
					}
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
				}
			}else if (mode == modeCommand) {
				JSONObject resultObj = new JSONObject(result);
				// Code 1 means sent and 13 is shown with the commandsend_save message; any other
				// code shows an error toast.
				int code = resultObj.getInt("Code");
				if (code == 1) {
					ToastUtils.makeText(R.string.commandsendsuccess).show();
				} else if (code == 13) {
					ToastUtils.makeText(R.string.commandsend_save).show();
				} else {
					ToastUtils.makeText(R.string.commandSendError).show();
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
			finish();
			break;
		case R.id.btn_command:
			// Models 5016 and 107 open the duration dialog, which sends SREC. Model 162 sends
			// YSJSOUND, and all other models send REC with an empty parameter.
			if(deviceInfo.getModel() == 5016 || deviceInfo.getModel() == 107){
				showLongAudioDialog();
			}else if(deviceInfo.getModel() == 162){
				sendCommand("YSJSOUND", "");
			}else{
				sendCommand("REC", "");
			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);
		activity = this;
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_command).setOnClickListener(this);

		// 加载列队
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		// With no DeviceID extra, the selected device from preferences is used.
		if (deviceId == -1) {
			deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
		}
		// The device record must be loaded here, because onClick reads its model.
		deviceInfo = deviceManager.getDevice(deviceId);
		// The request is issued before the list view and adapter are set up below, and its reply
		// fills them.
		loadVoiceList();
		
		listView = (MListView) findViewById(R.id.listview);
		adapter = new AudioAdapter(this, voices);
		listView.setAdapter(adapter);
		listView.setSelection(listView.getCount() - 1);
		listView.setOnRefreshListener(new MListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Each pull asks for the next older page, which list mode prepends.
				pageNo++;
				// 发出网络请求,加载数据
				loadVoiceList();
				refreshing = true;
			}
		});
	}

	@Override
	protected void onPause() {
		// The interrupt ends the polling loop, and any voice that is playing is stopped.
		if(refreshThread!=null)
			refreshThread.interrupt();
		adapter.stopPlaying();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A new thread starts on every resume. It posts one message every 5 seconds to
		// messageHandler, and an interrupt during sleep ends the loop.
		refreshThread = new Thread(new Runnable() {

			public void run() {
				try {
					while (true) {
						messageHandler.sendEmptyMessage(0);
						Thread.sleep(5000);// 5秒发送一次请求
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		});
		refreshThread.start();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// The adapter's resources are released when the screen is destroyed.
		adapter.release();
		super.onDestroy();
	}
}
