/*
 * Shows one device message on a map and labels its marker with the message details and an address.
 * The message arrives as a serialized intent extra, and a map fragment is added to the content
 * frame. Once the map is created, a device marker is placed, the camera moves to it and the info
 * window opens. The window text is built from the device name, the alarm type and the local time,
 * and the address comes from a web service when none is held yet. followEnabled is shared by the
 * marker-click, map-click and address-reply paths to decide whether the window is shown again.
 */
package com.yw.acsh;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yw.acsh2.R;
import com.yw.maputils.YWMap;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import bean.DeviceMessage;

import app.common.AppPreferences;
import app.common.TimeUtils;
import app.common.WebServiceClient;

public class MsgCenterMap extends BaseFragmentActivity implements View.OnClickListener, WebServiceClient.ResultListener {

    /**
     * Tag given to WebServiceClient and matched in onResult to route the reply. It must stay a
     * compile-time constant because it is used as a case label there.
     */
    private final int addressRequest = 0;

    YWMap map;
    private View infoWindow;
    private TextView contentView;
    private CheckBox mapTypeCheck;
    private Activity activity;
    private DeviceMessage model;
    /**
     * Message lines rebuilt by each updateInfoWindow call. Each line ends in a newline so the
     * address line can be appended directly.
     */
    String infoText;
    /**
     * Prefixed address line. Once it is non-empty, updateInfoWindow reuses it instead of sending
     * another GetAddress request.
     */
    String address;
    /**
     * Starts true so the first address reply and the first map tap act on the window opened when
     * the map is created.
     */
    private boolean followEnabled = true;

    /**
     * 请求位置信息地址
     */
    private void requestAddress(DeviceMessage model) {
        // The reply is delivered to onResult with tag addressRequest, because this activity adds
        // itself as a listener below.
        WebServiceClient client = new WebServiceClient(activity, addressRequest, false, "GetAddress");
        // 请求参数
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        param.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        param.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
        param.put("deviceId", model.getDeviceID());
        param.put("lat", String.valueOf(model.getLat()));
        param.put("lng", String.valueOf(model.getLng()));
        param.put("mapType", AppPreferences.getInstance().getString("MapType"));
        // Sends a boolean rather than a locale name: true when the default locale string contains
        // "zh" (e.g. "zh_CN" gives true, "en_US" gives false).
        param.put("language", Locale.getDefault().toString().contains("zh"));

        client.addListener(this);
        client.execute(param);
    }

    private void initInfoWindow() {
        // Inflates a fresh view on every call, so contentView always points at the newest window
        // view. The bottom bar and divider are hidden because only text is shown.
        infoWindow = activity.getLayoutInflater().inflate(R.layout.main_info_window, null);
        contentView = (TextView) infoWindow.findViewById(R.id.tv_content);
        infoWindow.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
        infoWindow.findViewById(R.id.v_line).setVisibility(View.GONE);
    }

    /**
     * 应用主题
     */
    private void applyTheme() {
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
    }

    private void updateInfoWindow() {
        initInfoWindow();
        // Uses the infoText from the previous call before it is recomputed below. On the first
        // call infoText is null, so nothing is set here.
        if (!TextUtils.isEmpty(infoText)) {
            if (!TextUtils.isEmpty(address)) {
                contentView.setText(infoText + address);
            } else {
                contentView.setText(infoText + getResources().getString(R.string.address) + getResources().getString(R.string.mh) + getResources().getString(R.string.no_data));
            }
        }
        String notificationType = "";
        // Maps notification codes to localized labels. Codes not listed, such as 8, fall back to
        // the message's own text.
        switch (model.getNotificationType()) {
            case 1:
                notificationType = getResources().getString(R.string.alarmZoneIn);
                break;
            case 2:
                notificationType = getResources().getString(R.string.alarmZoneOut);
                break;
            case 3:
                notificationType = getResources().getString(R.string.alarmLowPower);
                break;
            case 4:
                notificationType = getResources().getString(R.string.Speed_Alarm);
                break;
            case 5:
                notificationType = getResources().getString(R.string.alarmSOS);
                break;
            case 6:
                notificationType = getResources().getString(R.string.alarmDisPower);
                break;
            case 7:
                notificationType = getResources().getString(R.string.alarmVibration);
                break;
            case 9:
                notificationType = getResources().getString(R.string.alarmOffline);
                break;
            case 29:
                notificationType = getResources().getString(R.string.Full_electric_reminder);
                break;
            default:
                notificationType = model.getMessage();
                break;
        }
        // The time is converted from UTC to local and then formatted with an empty pattern
        // argument.
        infoText = model.getDeviceName() + "\n" + getResources().getString(R.string.msg) + getResources().getString(R.string.mh) + notificationType + "\n"
                + getResources().getString(R.string.time) + getResources().getString(R.string.mh) + TimeUtils.format(TimeUtils.utcToLocal(model.getDeviceUTCTime()), "") + "\n";
        // Requests only while no address is held. After the first reply, address is set whether
        // the reply succeeded or not, so later calls reuse it.
        if (TextUtils.isEmpty(address)) {
            requestAddress(model);
        } else {
            contentView.setText(infoText + address);
        }
    }

    private void addMapFragment() {
        map = new YWMap();
        Bundle bundle = new Bundle();
        bundle.putString("key", "");
        map.setArguments(bundle);

        // The fragment is only committed here. Marker drawing therefore waits for the map's create
        // callback registered in onCreate.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, map).commit();
    }

    @Override
    public void onResult(String methodName, int tag, String result) {
        try {
            JSONObject obj = new JSONObject(result);
            switch (tag) {
                case addressRequest: // 请求 地址
                    // Code 1 means success. Any other code stores the no-data line, which also
                    // stops further requests.
                    if (obj.getInt("Code") == 1) {
                        // 请求成功
                        address = getResources().getString(R.string.address) + getResources().getString(R.string.mh) + obj.getString("Address");
                        contentView.setText(infoText + address);
                    } else {
                        address = getResources().getString(R.string.address) + getResources().getString(R.string.mh) + getResources().getString(R.string.no_data);
                        contentView.setText(infoText + address);
                    }
                    // updateInfoWindow inflates a new view and, since address is now set, on
                    // failure to the no-data text, fills it without another request.
                    updateInfoWindow();
                    // followEnabled is false after a map tap or a click that hid the window. In
                    // that case the window is left hidden.
                    if (followEnabled)
                        map.showInfoWindow(model.getDeviceID());
                    break;
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing Code or Address field ends here, and the window text is
            // left as it was.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.cb_map_type:
                // Reads the checkbox after the click has toggled it, so satellite mode matches the
                // new checked state.
                map.setSatelliteMode(mapTypeCheck.isChecked());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_center_map);
        App.getInstance().addActivity(this);
        activity = this;
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        mapTypeCheck = (CheckBox) findViewById(R.id.cb_map_type);
        mapTypeCheck.setOnClickListener(this);
        addMapFragment();
        // Read after the fragment commit but before any map callback can run; every callback below
        // dereferences it.
        model = (DeviceMessage) getIntent().getSerializableExtra("MsgModel");

        map.setOnLocationListener(new YWMap.OnLocationListener() {

            @Override
            public void onLocation(double lat, double lng) {
                // Removes the old marker first so that only one my-location marker is on the map.
                map.removeMyLocationMarker();
                map.addMyLocationMarker(lat, lng, R.drawable.phone_point, getResources().getString(R.string.my_location), false);
            }
        });
        map.setOnMarkerClickListener(new YWMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(String id, boolean infoWindowShown) {
                if (Integer.valueOf(id) == null) {
                    return infoWindowShown;
                }
                // Rebuilds the window view and text, and may send an address request, before the
                // shown state changes.
                updateInfoWindow();
                // The returned value is the inverse of infoWindowShown and becomes the new follow
                // state used by the address reply and map taps.
                followEnabled = !infoWindowShown;
                return followEnabled;
            }
        });
        map.setYWMapOnClickListener(new YWMap.OnMapClickListener() {

            @Override
            public void onMapClick(double lat, double lng) {
                // Hides the window once and turns following off. Later taps do nothing until a
                // marker click sets the flag again.
                if (followEnabled) {
                    map.hideInfoWindow(model.getDeviceID());
                    followEnabled = !followEnabled;
                }
            }
        });
        map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(String id) {
                if (Integer.valueOf(id) == null) {
                    return null;
                }
                // The view is rebuilt each time the map asks for it, so it reflects the current
                // infoText and address.
                updateInfoWindow();
                return infoWindow;
            }
        });
        map.setOnMapCreateListener(new YWMap.OnMapCreateListener() {

            @Override
            public void onCreate() {
                // The marker id is the device ID as text, which is the id the marker-click and
                // adapter callbacks receive.
                map.addDeviceMarker(model.getLat(), model.getLng(), R.drawable.point, String.valueOf(model.getDeviceID()), false);
                map.moveCamera(model.getLat(), model.getLng(), true);
                map.showInfoWindow(model.getDeviceID());
            }
        });
        applyTheme();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press closes the activity and consumes the event. Other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
