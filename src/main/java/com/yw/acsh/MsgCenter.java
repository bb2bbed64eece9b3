/*
 * Shows alarm messages for one device, or for all devices when no device id is passed, in a
 * pull-to-refresh list that pages through the web service and lets the user delete picked
 * messages. onCreate sends the first page request; pull-down and load-more then send requests
 * carrying newestMsgId or oldestMsgId. Every reply comes back to onResult, which branches on the
 * request type given to WebServiceClient and edits the shared messages list. Two adapters read
 * that one list, plain rows and checkbox rows, and selection mode is entered and left by swapping
 * the list's adapter and toggling the title buttons. selectedIds holds the picks between the
 * checkboxes, the delete button and the delete reply.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yw.acsh2.R;
import com.yw.views.LJListView;
import com.yw.views.LJListView.LoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bean.DeviceMessage;
import app.common.AppPreferences;
import app.common.EllipsisUtils;
import app.common.TimeUtils;
import app.common.WebServiceClient;
import widget.ToastUtils;

/**
 * Acts as its own click handler for the title buttons and as the result listener for every web
 * request it starts, so all replies meet in onResult.
 */
public class MsgCenter extends BaseActivity implements OnClickListener,WebServiceClient.ResultListener{
	private Activity activity;
	private LJListView listView;
	/**
	 * Both adapters read the same messages list, so any change to it must be followed by notifying
	 * whichever adapter the list view currently shows.
	 */
	private MessageAdapter adapter,deleteAdapter;
	private List<DeviceMessage> messages = new ArrayList<>();
	/**
	 * Maps each picked exception id to the same id as text; it is null until selection mode is
	 * first entered, and a fresh map is made on each entry.
	 */
	private Map<Integer, String> selectedIds;
	/**
	 * Holds -1 when the intent carries no "DeviceID", which selects the all-devices view.
	 */
	private int deviceId;
	/**
	 * Holds the size of the latest refresh reply, shown by updateRefreshTime; it is reset to 0
	 * right after, so init and load-more replies show 0.
	 */
	int messageCount=0;
	/**
	 * Paging cursors: newestMsgId is the id at the head of the list and is sent by pull-down,
	 * oldestMsgId is the id at the tail and is sent by load-more; both start at 0.
	 */
	private int newestMsgId ;
	private int oldestMsgId ;
	
	
	/**
	 * Each value is both the request code that onResult branches on and, in requestMessages, the
	 * "isNew" parameter sent to the server.
	 */
	private final int TYPE_REFRESH = 0, TYPE_LOAD_MORE = 1, TYPE_INIT = 2,TYPE_DELETE=3;

	
	/**
	 * 删除选中消息
	 * @param ids
	 */
	private void deleteMessages(String ids) {
		WebServiceClient client = new WebServiceClient(activity, TYPE_DELETE, true, "DeleteExceptionMessage");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		// The ids arrive as one comma-joined string built by the btn_del handler.
		params.put("exceptionIds", ids);
		client.addListener(this);
		client.execute(params);
	}
	
	private void requestMessages( int messageId, int requestType) {
		WebServiceClient client = new WebServiceClient(activity, requestType, false, "GetExceptionMessage");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		// The all-devices view sends the text "0" in place of a device id.
		if(deviceId != -1){
			params.put("deviceId", deviceId);
		}else{
			params.put("deviceId", "0");
		}
		params.put("messageId", messageId);
		// The page size of 30 is echoed by the `>= 30` and `< 30` checks in onResult, so change
		// them together.
		params.put("pageSize", 30);
		params.put("isNew", requestType);
		// Joins the stored map type and the default locale with '#'; under an en_US locale the
		// value ends in "#en_US".
		params.put("mapType", AppPreferences.getInstance().getString("MapType")+ "#"+ Locale.getDefault().toString());
		client.addListener(this);
		client.execute(params);
	}
	
	private void applyTheme(){
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}
	
	/**
	 * Runs after every list reply, success or not, so that both the refresh and the load-more
	 * indicators are stopped.
	 */
	private void updateRefreshTime(){
		listView.setCount(String.valueOf(messageCount));
		listView.stopRefresh();
		listView.stopLoadMore();
		// Sets a refresh time on first use so format always gets a stored value.
		if (TextUtils.isEmpty(AppPreferences.getInstance().getString("MsgRefreshTime"))) {
			AppPreferences.getInstance().putString("MsgRefreshTime", TimeUtils.getCurrentTime());
		}
		listView.setRefreshTime(TimeUtils.format(AppPreferences.getInstance().getString("MsgRefreshTime"), ""));
	}

	@Override
	public void onResult(String moduleName, int requestType, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (requestType == TYPE_REFRESH) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					AppPreferences.getInstance().putString("MsgRefreshTime", TimeUtils.getCurrentTime());
					JSONObject json;
					JSONArray jsonArray = jsonObject.getJSONArray("MessageList");
					// Walks the reply backwards and inserts each item at index 0, so the reply
					// order is kept at the top: a reply A,B,C inserts C, then B, then A, leaving
					// the list starting A,B,C.
					for (int i = jsonArray.length() - 1; i >= 0; i--) {
						json = jsonArray.getJSONObject(i);
						DeviceMessage msg = new DeviceMessage();
						msg.setExceptionID(json.getInt("ExceptionID"));
						msg.setDeviceID(json.getInt("DeviceID"));
						msg.setDeviceName(json.getString("DeviceName"));
						msg.setDeviceUTCTime(json.getString("DeviceUTCTime"));
						msg.setNotificationType(json.getInt("NotificationType"));
						msg.setMessage(json.getString("Message"));
						msg.setLat(json.getDouble("Lat"));
						msg.setLng(json.getDouble("Lng"));
						messages.add(0, msg);
					}
					messageCount=jsonArray.length();
					// A refresh brings only newer messages, so a short page says nothing of older
					// ones and leaves load-more as it is; exactly 30 turns it on even if nothing
					// more exists.
					if (jsonArray.length() >= 30) {
						listView.setLoadMoreEnabled(true,"");
					}
					// After the prepend, element 0 is the first reply item, which becomes the
					// cursor for the next pull-down.
					newestMsgId = messages.get(0).getExceptionID();
					// In the all-devices view only, stores the first reply id as "MaxMsgID", keyed
					// by the selected user id when LoginMode is 2 and by the selected device id
					// otherwise.
					if (deviceId == -1) {
						if(AppPreferences.getInstance().getInt("LoginMode")==2){
							AppPreferences.getInstance().putLoginInt("MaxMsgID",AppPreferences.getInstance().getInt("SelectUserID"),jsonArray.getJSONObject(0).getInt("ExceptionID"));
						}else{
							AppPreferences.getInstance().putLoginInt("MaxMsgID",AppPreferences.getInstance().getInt("SelectDeviceID"),jsonArray.getJSONObject(0).getInt("ExceptionID"));
						}
					}
					adapter.notifyDataSetChanged();
				} else if (code == 2) {
					AppPreferences.getInstance().putString("MsgRefreshTime", TimeUtils.getCurrentTime());
				} else {
					ToastUtils.makeText(R.string.get_data_fail).show();
				}
				// The count is shown before it is reset, so the pulled-down header reports this
				// refresh's size once.
				updateRefreshTime();
				messageCount=0;
			} else if (requestType == TYPE_LOAD_MORE) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					JSONObject json;
					JSONArray jsonArray = jsonObject.getJSONArray("MessageList");
					// Load-more appends in reply order, so the tail of the list stays the oldest
					// message.
					for (int i = 0; i < jsonArray.length(); i++) {
						json = jsonArray.getJSONObject(i);
						DeviceMessage msg = new DeviceMessage();
						msg.setExceptionID(json.getInt("ExceptionID"));
						msg.setDeviceID(json.getInt("DeviceID"));
						msg.setDeviceName(json.getString("DeviceName"));
						msg.setDeviceUTCTime(json.getString("DeviceUTCTime"));
						msg.setNotificationType(json.getInt("NotificationType"));
						msg.setMessage(json.getString("Message"));
						msg.setLat(json.getDouble("Lat"));
						msg.setLng(json.getDouble("Lng"));
						messages.add(msg);
					}
					// A page shorter than 30 is taken as the last one and turns load-more off; a
					// full page keeps it on.
					if (jsonArray.length() < 30) {
						listView.setLoadMoreEnabled(false,"");
					}else{
						listView.setLoadMoreEnabled(true,"");
					}
					// The new tail becomes the cursor for the next load-more.
					oldestMsgId = messages.get(messages.size()-1).getExceptionID();
					adapter.notifyDataSetChanged();
				} else if (code != 2) {
					ToastUtils.makeText(R.string.get_data_fail).show();
				}
				updateRefreshTime();
			}else if (requestType == TYPE_INIT) {
				int code = jsonObject.getInt("Code");
				// The first page fills the list directly, so both cursors are set from its two
				// ends.
				if (code == 1) {
					JSONObject json;
					JSONArray jsonArray = jsonObject.getJSONArray("MessageList");
					for (int i = 0; i < jsonArray.length(); i++) {
						json = jsonArray.getJSONObject(i);
						DeviceMessage msg = new DeviceMessage();
						msg.setExceptionID(json.getInt("ExceptionID"));
						msg.setDeviceID(json.getInt("DeviceID"));
						msg.setDeviceName(json.getString("DeviceName"));
						msg.setDeviceUTCTime(json.getString("DeviceUTCTime"));
						msg.setNotificationType(json.getInt("NotificationType"));
						msg.setMessage(json.getString("Message"));
						msg.setLat(json.getDouble("Lat"));
						msg.setLng(json.getDouble("Lng"));
						messages.add(msg);
					}
					if (jsonArray.length() < 30) {
						listView.setLoadMoreEnabled(false,"");
					}else{
						listView.setLoadMoreEnabled(true,"");
					}
					oldestMsgId = messages.get(messages.size()-1).getExceptionID();
					newestMsgId = messages.get(0).getExceptionID();
					if (deviceId == -1) {
						if(AppPreferences.getInstance().getInt("LoginMode")==2){
							AppPreferences.getInstance().putLoginInt("MaxMsgID",AppPreferences.getInstance().getInt("SelectUserID"),jsonArray.getJSONObject(0).getInt("ExceptionID"));
						}else{
							AppPreferences.getInstance().putLoginInt("MaxMsgID",AppPreferences.getInstance().getInt("SelectDeviceID"),jsonArray.getJSONObject(0).getInt("ExceptionID"));
						}
					}
					adapter.notifyDataSetChanged();
				} else if (code != 2) {
					ToastUtils.makeText(R.string.get_data_fail).show();
				}
				updateRefreshTime();
			}else if (requestType == TYPE_DELETE) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					// For each selected id, a linear search removes the first message with that
					// id, so the cost is the number of picks times the list length.
					Iterator<Entry<Integer, String>> iterator = selectedIds.entrySet().iterator(); 
					while(iterator.hasNext()){
						Entry<Integer, String> item = iterator.next();
						for (int i = 0; i < messages.size(); i++) {	
							if(messages.get(i).getExceptionID() ==item.getKey()){
								messages.remove(i);
								break;
							}
						}
					}
				    // Clearing the picks keeps the checkbox rows from showing ticks for removed
				    // messages; both adapters are notified because either may be on screen.
				    selectedIds.clear();
				    adapter.notifyDataSetChanged();
				    deleteAdapter.notifyDataSetChanged();
				} else {
					ToastUtils.makeText(R.string.del_fail).show();
				}
			}
		} catch (JSONException | NullPointerException e) {
			// A malformed reply, or none when the request failed, still stops the spinners, so
			// the list can be pulled again.
			e.printStackTrace();
			updateRefreshTime();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			// While selection mode is showing, the left button leaves that mode instead of closing
			// the screen; the back key below repeats this logic.
			if(findViewById(R.id.btn_rights).getVisibility()==View.VISIBLE){
				listView.setAdapter(adapter);
				findViewById(R.id.btn_rights).setVisibility(View.GONE);
				findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_del).setVisibility(View.GONE);  
			}else{
				finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			}
			break;
		case R.id.btn_right:
			// An empty list never enters selection mode.
			if (messages.size() <= 0)
				return;
			// A new map is made on each entry, so picks from an earlier session are dropped.
			selectedIds = new HashMap<Integer, String>();
			listView.setAdapter(deleteAdapter);
			findViewById(R.id.btn_right).setVisibility(View.GONE);
			findViewById(R.id.btn_rights).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
			break;
		case R.id.btn_rights:
			listView.setAdapter(adapter);
			findViewById(R.id.btn_rights).setVisibility(View.GONE);
			findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_del).setVisibility(View.GONE);  
			break;
		case R.id.btn_del:
			// Joins the picked ids with commas in the map's iteration order and sends the delete
			// once the last one is appended; picks 5 and 9 give "5,9" or "9,5". With nothing
			// picked the loop never runs and no request is made.
			String ids = "";
			Iterator<Entry<Integer, String>> iterator = selectedIds.entrySet().iterator(); 
	        while(iterator.hasNext()){
	        	ids+=iterator.next().getValue();
	        	if (iterator.hasNext()) {
	    			ids+= ",";
				}else{
					deleteMessages(ids);
				}
	        }
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_center);
		App.getInstance().addActivity(this);
		activity = this;
		// The title changes only for the single-device view.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId != -1) {
			((TextView)findViewById(R.id.tv_title)).setText(R.string.single_devicInfo);
		}
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_rights).setOnClickListener(this);
		findViewById(R.id.btn_del).setOnClickListener(this);
		
		// The first page is requested with message id 0 and TYPE_INIT.
		requestMessages(0, TYPE_INIT);
		listView = (LJListView) findViewById(R.id.lv);
		// Load-more stays off until a reply shows a full page.
		listView.setLoadMoreEnabled(false,"");
		listView.setPullRefreshEnable(true); // 设置下拉刷新开关
		listView.setIsAnimation( true); // 设置是否使用动画
		listView.setXListViewListener(new LoadMoreListener() {
			@Override
			public void onLoadMore() {
				// oldestMsgId is 0 until the first page has arrived.
				requestMessages( oldestMsgId, TYPE_LOAD_MORE);
			}
			@Override
			public void onRefresh() {
				requestMessages( newestMsgId, TYPE_REFRESH);
			}
		});
		adapter = new MessageAdapter(activity);
		deleteAdapter = new MessageAdapter(activity, true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Row positions are offset by one: position 0 is ignored and position n opens
				// messages n-1. Taps open the map screen only outside selection mode.
				if (pos > 0 && findViewById(R.id.btn_rights).getVisibility() != View.VISIBLE)
					startActivity(new Intent(activity, MsgCenterMap.class).putExtra("MsgModel", messages.get(pos - 1)));
			}
		});
		applyTheme();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down action is handled and consumed; other keys fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(findViewById(R.id.btn_rights).getVisibility()==View.VISIBLE){
				listView.setAdapter(adapter);
				findViewById(R.id.btn_rights).setVisibility(View.GONE);
				findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_del).setVisibility(View.GONE);  
			}else{
				finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows one row per entry of the outer messages list; the deleteMode flag picks the layout
	 * with a checkbox and turns on the selection logic.
	 */
	private class MessageAdapter extends BaseAdapter{
		private Context context;
		private boolean deleteMode;

		public MessageAdapter(Context context){
			this.context = context;
		}

		public MessageAdapter(Context context, boolean deleteMode) {
			this.context = context;
			this.deleteMode = deleteMode;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		/**
		 * Returns the position rather than the message; callers index messages themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows inflate the layout that matches the mode and cache their views in a
			// ViewHolder tag; recycled rows reuse that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				if (deleteMode) {
					convertView = LayoutInflater.from(context).inflate(R.layout.msg_center_del_item, parent, false);
					holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
					holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
					holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
				}else{
					convertView = LayoutInflater.from(context).inflate(R.layout.msg_center_item, parent, false);
					holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
					holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
					holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				}
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Device names are cut to 10 characters by EllipsisUtils.
			holder.titleView.setText(EllipsisUtils.ellipsize(10, messages.get(position).getDeviceName()));
			// The notification type picks a localized label after the shared prefix. Zone in and
			// zone out (types 1 and 2) append the message in parentheses, and any type not listed
			// shows the prefix followed by the raw message.
			switch (messages.get(position).getNotificationType()) {
			case 1:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmZoneIn)+"("+messages.get(position).getMessage()+")");
				break;
			case 2:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmZoneOut)+"("+messages.get(position).getMessage()+")");
				break;
			case 3:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmLowPower));
				break;
			case 4:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.Speed_Alarm));
				break;
			case 5:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmSOS));
				break;
			case 6:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmDisPower));
				break;
			case 7:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmVibration));
				break;
			case 8:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmDisplacement));
				break;
			case 9:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmOffline));
				break;
			case 10:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmFatigue));
				break;
			case 11:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmVSS));
				break;
			case 12:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmOilAnomaly));
				break;
			case 13:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmRouteDeviation));
				break;
			case 14:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmIllegalLaunch));
				break;
			case 15:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmDeviceFailure));
				break;
			case 31:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmFallOff));
				break;
			case 32:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmCutLine));
				break;
			case 33:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmUncap));
				break;
			case 51:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.low_temperature_alert));
				break;
			case 52:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.high_temperature_alert));
				break;
			case 44:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.tamper_alert));
				break;
			case 29:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.Full_electric_reminder));
				break;
			case 28:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.remove_alarm));
				break;
			case 34:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.alarmPhone));
				break;
			case 35:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+getResources().getString(R.string.Tilting_alarm));
				break;
			
			default:
				holder.contentView.setText(getResources().getString(R.string.produce)+" "+messages.get(position).getMessage());
				break;
			}
			// The device time string is formatted for display by TimeUtils.formatTime.
			holder.timeView.setText(TimeUtils.formatTime(messages.get(position).getDeviceUTCTime()));
			if (deleteMode) {
				// Recycled rows keep their old tick, so the state is reset from selectedIds on
				// every bind.
				holder.checkBox.setChecked(false);
				if (selectedIds.containsKey(messages.get(position).getExceptionID())) {
					holder.checkBox.setChecked(true);
				}else{
					holder.checkBox.setChecked(false);
				}
				// The listener is bound again on each bind so that it captures this row's
				// position; a recycled checkbox therefore updates the message it now shows.
				holder.checkBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((CheckBox) v).isChecked()) {
							selectedIds.put(messages.get(position).getExceptionID(), String.valueOf(messages.get(position).getExceptionID()));
						} else {
							selectedIds.remove(messages.get(position).getExceptionID());
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's views; checkBox is set only for rows inflated in delete mode.
	 */
	class ViewHolder {
		TextView titleView, contentView, timeView;
		CheckBox checkBox;
	}
}
