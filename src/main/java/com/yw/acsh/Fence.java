/*
 * Lists a device's geofences, fetched from the web service into the fences list that the inner
 * adapter draws. Tapping a row opens FenceEdit with that fence, and the right button opens it with
 * none; both use request code 0, and a RESULT_OK return clears the list and fetches it again. A
 * long press stores the row in selectedIndex, asks for confirmation and sends DelGeoFence; on
 * success onResult removes that row. Request type 0 tags the list fetch and 1 the delete.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.acsh2.R;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.GeoFence;

import app.common.AppPreferences;
import app.common.WebServiceClient;

import widget.ConfirmDialog;
import widget.ToastUtils;

public class Fence extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener {

	private final int typeDevice = 0;
	private final int typeUser = 1;

	/**
	 * Type used for list fetches and checked in onResult; delete requests are sent and matched
	 * with the literal 1.
	 */
	private final int typeDefault = typeDevice;

	private Activity activity;
	private ListView listView;
	private FenceAdapter adapter;
	/**
	 * Backing list for the adapter; list positions are its indexes, and onResult appends to it
	 * rather than replacing it.
	 */
	private List<GeoFence> fences = new ArrayList<GeoFence>();
	/**
	 * Row chosen by the last long press, read both when the delete is sent and when its reply
	 * removes the row.
	 */
	private int selectedIndex;
	private int deviceId;
	ConfirmDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fence);

		App.getInstance().addActivity(this);

		activity = this;

		// -1 means no DeviceID extra was given, so the stored device selection is used.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");

		findViewById(R.id.btn_left).setOnClickListener(this);

		findViewById(R.id.btn_right).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lv);
		adapter = new FenceAdapter(activity);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(activity, FenceEdit.class);
				intent.putExtra("DeviceID", deviceId);
				// The fence is passed as a Serializable extra so FenceEdit can open it for
				// editing.
				intent.putExtra("FenceModel", (Serializable) fences.get(position));
				// Request code 0 is the one onActivityResult checks before reloading.
				startActivityForResult(intent, 0);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIndex = position;
				confirmDelete();
				return true;
			}
		});

		loadFences();

		applyTitleBackground();
	}

	private void deleteFence() {
		WebServiceClient request = new WebServiceClient(activity, 1, true, "DelGeoFence");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		// Deletes the fence at selectedIndex.
		map.put("geoFenceId", fences.get(selectedIndex).getGeofenceID());

		request.addListener(this);
		request.execute(map);
	}

	private void loadFences() {
		WebServiceClient request = new WebServiceClient(activity, typeDefault, true, "GetGeofenceList");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		// Login mode 2 sends the device id; every other mode sends the string "0".
		if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
			map.put("deviceId", deviceId);
		} else {
			map.put("deviceId", "0");
		}
		map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		// The stored map type is sent with the request.
		map.put("mapType", AppPreferences.getInstance().getString("MapType"));
		request.addListener(this);
		request.execute(map);
	}

	private void confirmDelete() {
		if (dialog != null)
			dialog.cancel();

		dialog = new ConfirmDialog(activity, R.string.sure_del);
		dialog.show();

		dialog.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				deleteFence();
			}
		});
	}

	private void applyTitleBackground() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}

	@Override
	public void onResult(String method, int type, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (type == typeDefault) {
				int code = json.getInt("Code");
				if (code == 1) {
					// Each entry becomes a GeoFence appended to fences; a missing key throws
					// JSONException, which the catch below handles by stopping the parse.
					JSONArray fenceListJson = json.getJSONArray("GeoFenceList");
					for (int i = 0; i < fenceListJson.length(); i++) {
						JSONObject jsonObject = fenceListJson.getJSONObject(i);
						GeoFence fence = new GeoFence();
						fence.setGeofenceID(jsonObject.getInt("GeofenceID"));
						fence.setFenceName(jsonObject.getString("FenceName"));
						fence.setGeoFenceType(jsonObject.getString("GeoFenceType"));
						fence.setLatitude(jsonObject.getDouble("Latitude"));
						fence.setLongitude(jsonObject.getDouble("Longitude"));
						fence.setRadius(jsonObject.getInt("Radius"));
						fence.setEntry(jsonObject.getString("Entry"));
						fence.setExit(jsonObject.getString("Exit"));
						fence.setCreatedTime(jsonObject.getString("CreatedTime"));
						fences.add(fence);
					}
					adapter.notifyDataSetChanged();
				} else if (code == 2) {

				} else {
					// Code 2 is handled silently with no message; any code other than 1 or 2 shows
					// a fetch failure toast.
					ToastUtils.makeText(R.string.get_data_fail).show();
				}
			} else if (type == 1) {
				if (json.getInt("Code") == 1) {
					// Removes the row picked by the long press, so fences and the list view stay
					// in step.
					fences.remove(selectedIndex);
					adapter.notifyDataSetChanged();
					ToastUtils.makeText(R.string.delete_success).show();
				} else {
					ToastUtils.makeText(R.string.del_fail).show();
				}
			}
		} catch (JSONException e) {
			// Parse errors are only logged; no message is shown.
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// Cleared first because onResult appends, so reloading into the old list would show
			// each fence twice.
			fences.clear();
			adapter.notifyDataSetChanged();
			loadFences();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			Intent intent = new Intent(activity, FenceEdit.class);
			intent.putExtra("DeviceID", deviceId);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithAnimation(R.anim.push_left_in, R.anim.push_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView nameView, latView, lngView, radiusView;
		ImageView typeIcon, entryIcon, exitIcon;
	}

	private class FenceAdapter extends BaseAdapter {

		private Context context;

		public FenceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			// A new row is inflated only when there is no recycled view to reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.fence_item, parent, false);
				holder.nameView = (TextView) view.findViewById(R.id.tv_name);
				holder.latView = (TextView) view.findViewById(R.id.tv_lat);
				holder.lngView = (TextView) view.findViewById(R.id.tv_lng);
				holder.radiusView = (TextView) view.findViewById(R.id.tv_radius);
				holder.typeIcon = (ImageView) view.findViewById(R.id.iv_type);
				holder.entryIcon = (ImageView) view.findViewById(R.id.iv_entry);
				holder.exitIcon = (ImageView) view.findViewById(R.id.iv_exit);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}

			holder.nameView.setText(fences.get(position).getFenceName());

			// Four decimal places: a latitude of 22.5 shows as 22.5000 and 113.123456 as 113.1235.
			DecimalFormat decimalFormat = new DecimalFormat("0.0000");
			holder.latView.setText(decimalFormat.format(fences.get(position).getLatitude()));
			holder.lngView.setText(decimalFormat.format(fences.get(position).getLongitude()));
			holder.radiusView.setText(String.valueOf(fences.get(position).getRadius()));
			// An entry value of "1" shows the on icon; any other value shows the off icon, and the
			// exit flag below works the same way.
			if (fences.get(position).getEntry().equals("1")) {
				holder.entryIcon.setImageResource(R.drawable.entry_on);
			} else {
				holder.entryIcon.setImageResource(R.drawable.entry_off);
			}

			if (fences.get(position).getExit().equals("1")) {
				holder.exitIcon.setImageResource(R.drawable.exit_on);
			} else {
				holder.exitIcon.setImageResource(R.drawable.exit_off);
			}
			// Type "1" shows the home icon, "2" the company icon, and any other value the generic
			// icon.
			if (fences.get(position).getGeoFenceType().equals("1")) {
				holder.typeIcon.setImageResource(R.drawable.ic_home);
			} else if (fences.get(position).getGeoFenceType().equals("2")) {
				holder.typeIcon.setImageResource(R.drawable.ic_company);
			} else {
				holder.typeIcon.setImageResource(R.drawable.ic_other);
			}

			return view;
		}

		@Override
		public int getCount() {
			return fences.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the fence; callers read fences by index
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}
}
