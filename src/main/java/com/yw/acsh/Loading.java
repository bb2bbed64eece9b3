/*
 * Runs the launch screen's login. With auto login off, it waits 1.5 seconds and opens LoginMode.
 * With auto login on, it sends the stored credentials to the web service and opens a main screen
 * once the replies are cached. Each request goes through WebServiceClient with a request code, and
 * every reply comes back to onResult, which dispatches on that code. In device mode the
 * GetDeviceInfo reply alone finishes the login; in user mode (LoginMode 2) GetUserInfo must
 * succeed and then chains GetDeviceList. GetDeviceSetFormat is sent alongside either path and only
 * caches formats, while a five-second timer and a network listener cover slow or lost connections.
 */
package com.yw.acsh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.yw.acsh.broadcastreceiver.NetBroadcastReceiver;
import com.yw.acsh.service.MService;
import com.yw.acsh2.R;

import java.util.HashMap;
import java.util.Locale;

import dao.ConnectionClient;
import dao.UserCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Device;
import model.User;

import app.common.AppPreferences;
import app.common.CountdownTimer;
import app.common.NetworkUtils;
import app.common.NotificationHelper;
import app.common.WebServiceClient;

import widget.ToastUtils;

/**
 * Acts both as the listener for its own web requests and as a network-change listener. The fields
 * below hold the caches that onResult writes and the request codes that tell the replies apart.
 */
public class Loading extends BaseActivity implements WebServiceClient.ResultListener, NetBroadcastReceiver.NetworkChangeListener {
    private UserCache userCache;
    private ConnectionClient deviceCache;
    /**
     * Set to this in onCreate and used as the context and listener for the requests, so no request
     * may be built before onCreate runs.
     */
    private Loading activity;
    /**
     * The request codes are handed to each WebServiceClient and returned in onResult, which picks
     * the branch by comparing them, so the four values must stay distinct.
     */
    private final int codeDeviceInfo = 1;
    private final int codeUserInfo = 2;
    private final int codeDeviceList = 3;
    private final int codeDeviceSetFormat = 4;
    /**
     * Created only by initTimeoutTimer on the auto-login path of onCreate, and cancelled in
     * onResult when a login reply arrives.
     */
    private CountdownTimer timeoutTimer;

    // 请求设备信息
    private void requestDeviceInfo() {
        WebServiceClient client;
        // The request code makes onResult route this reply to the device-info branch, which
        // finishes the login by itself.
        client = new WebServiceClient(activity, codeDeviceInfo, false, "GetDeviceInfo");
        HashMap<String, Object> map = new HashMap<>();
        map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        // Mode 2 sends the integer 1 as deviceId and any other mode sends the string "0"; the map
        // holds Object values, so each keeps its type.
        if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
            map.put("deviceId", 1);
        } else {
            map.put("deviceId", "0");
        }
        map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
        client.addListener(activity);
        client.execute(map);
    }

    // 请求用户信息
    private void requestUserInfo() {
        WebServiceClient client;
        client = new WebServiceClient(activity, codeUserInfo, false, "GetUserInfo");
        HashMap<String, Object> map = new HashMap<>();
        map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
        client.addListener(activity);
        client.execute(map);
    }

    // 请求用户及其设备的相关数据
    private void requestDeviceList() {
        WebServiceClient client;
        // The code routes the reply to the device-list branch, which rebuilds both caches and
        // opens MainUser.
        client = new WebServiceClient(activity, codeDeviceList, false, "GetDeviceList");
        HashMap<String, Object> map = new HashMap<>();
        map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
        // userId is SelectUserID, which the GetUserInfo reply stores just before this method is
        // called, and devices is the id list saved for that user.
        map.put("userId", AppPreferences.getInstance().getInt("SelectUserID"));
        map.put("devices", AppPreferences.getInstance().getIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID")));
        client.addListener(activity);
        client.execute(map);
        // 如果之前选中的选设备ID(SelectDeviceId)不是这次登录的用户的，就把SelectDeviceId设为这次登录的用户选中的设备中的最后一个设备
        String selectDevices = AppPreferences.getInstance().getIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID"));
        if (!TextUtils.isEmpty(selectDevices)) {
            if (selectDevices.contains(",")) {
                // SelectDevices is a comma-separated id list; with a comma added at each end, every
                // entry sits between two commas, so an id such as 1 is not found inside an entry
                // like 12.
                if (!("," + selectDevices + ",").contains("," + AppPreferences.getInstance().getInt("SelectDeviceID") + ",")) {
                    String[] selectDeviceIds = selectDevices.split(",");
                    // Example: with the list "3,7,9" and SelectDeviceID 5, the id 5 is not found,
                    // so SelectDeviceID becomes 9, the last entry.
                    AppPreferences.getInstance().putInt("SelectDeviceID", Integer.valueOf(selectDeviceIds[selectDeviceIds.length - 1]));
                }
            } else {
                // A single entry with no comma becomes the selected device directly;
                // Integer.valueOf throws NumberFormatException if the entry is not a number.
                AppPreferences.getInstance().putInt("SelectDeviceID", Integer.valueOf(selectDevices));
            }
        } else {
            // An empty list means no device is selected, stored as 0.
            AppPreferences.getInstance().putInt("SelectDeviceID", 0);
        }
    }

    // 请求设备配置格式
    private void requestDeviceSetFormat() {
        WebServiceClient client;
        client = new WebServiceClient(activity, codeDeviceSetFormat, false, "GetDeviceSetFormat");
        HashMap<String, Object> map = new HashMap<>();
        map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
        // Sends true when the default locale string contains "zh". onResult stores the formats
        // under the locale string, the key More and Command read.
        map.put("language", Locale.getDefault().toString().contains("zh"));// 是否是中文
        // this and activity are the same object once onCreate has run.
        client.addListener(this);
        client.execute(map);
    }

    // The server's flags (More's recharge and VIP rows, the payment and share endpoints), when the
    // login reply carries them.
    private void saveServerFlags(JSONObject reply) {
        // IsPay and IsPay2 become true only for the value 1. A key absent from the reply leaves
        // the stored value unchanged.
        if (reply.has("IsPay")) AppPreferences.getInstance().putBoolean("IsPay", reply.optInt("IsPay") == 1);
        if (reply.has("IsPay2")) AppPreferences.getInstance().putBoolean("IsPay2", reply.optInt("IsPay2") == 1);
        if (reply.has("iServer")) AppPreferences.getInstance().putInt("iServer", reply.optInt("iServer"));
    }

    // 初始化超时倒计时器
    private void initTimeoutTimer() {
        // Runs five seconds in one-second ticks, and only the finish callback is used.
        timeoutTimer = new CountdownTimer(5000L, 1000L);
        timeoutTimer.setOnFinishListener(new CountdownTimer.FinishListener() {
            @Override
            public void onCountdownFinished() {
                // 3表示网络不可用
                if (NetworkUtils.getNetworkType(activity) != 3) {
                    // The network is reachable but no login reply cancelled the timer within five
                    // seconds, so a long effort_load toast is shown; the requests are neither
                    // cancelled nor sent again.
                    Toast toast = ToastUtils.makeText(R.string.effort_load);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    ToastUtils.makeText(R.string.network_not_available).show();
                }
            }
        });
    }

    @Override
    public void onNetworkChanged() {
        // When connectivity returns and auto login is on, the same requests as onCreate are
        // repeated. timeoutTimer exists only if onCreate took the auto-login path, so with auto
        // login off it is null here and there is nothing to cancel.
        if (NetworkUtils.getNetworkType(this) != 3) {
            if (AppPreferences.getInstance().getBoolean("LoginAuto")) {
                if (AppPreferences.getInstance().getInt("LoginMode") != 2) {// 2为用户登录
                    requestDeviceInfo();
                } else {
                    requestUserInfo();
                }
                // The formats request is repeated in both modes, as in onCreate.
                requestDeviceSetFormat();
                timeoutTimer.start();
            }
        } else {
            ToastUtils.makeText(R.string.network_not_available).show();
            if (timeoutTimer != null) timeoutTimer.cancel();
        }
    }

    @Override
    public void onResult(String url, int code, String result) {
        try {
            // Every reply is first parsed as a JSON object; a result that is not JSON throws and
            // is handled by the catch block below.
            JSONObject jsonObject = new JSONObject(result);
            if (code == codeDeviceInfo) {
                // Code 1 means success for all four replies; any other value takes the failure
                // branch.
                if (jsonObject.getInt("Code") == 1) {
                    saveServerFlags(jsonObject);
                    // The device id from the reply becomes the selected device before the Device
                    // is cached.
                    AppPreferences.getInstance().putInt("SelectDeviceID", jsonObject.getInt("DeviceId"));
                    Device device = new Device();
                    device.setDeviceId(jsonObject.getInt("DeviceId"));
                    device.setCellPhone(jsonObject.getString("CellPhone"));
                    device.setDeviceName(jsonObject.getString("DeviceName"));
                    device.setSerialNumber(jsonObject.getString("SerialNumber"));
                    device.setCarNum(jsonObject.getString("CarNum"));
                    device.setHireExpireDate(jsonObject.getString("HireExpireDate"));
                    device.setModelName(jsonObject.getString("ModelName"));
                    // Every field read with getInt or getString must be present, or JSONException
                    // sends the reply to the catch block; only ShowDW is read just when present.
                    device.setModel(jsonObject.getInt("Model"));
                    if (jsonObject.has("ShowDW")) {
                        device.setShowDW(jsonObject.getInt("ShowDW"));
                    }
                    device.setPhoneNum(jsonObject.getString("PhoneNum"));
                    device.setCarUserName(jsonObject.getString("CarUserName"));
                    device.setIsSOS(jsonObject.getString("IsSOS"));
                    device.setIsVibrate(jsonObject.getString("IsVibrate"));
                    device.setIsOffLine(jsonObject.getString("IsOffLine"));
                    device.setIsLowbat(jsonObject.getString("IsLowbat"));
                    device.setIsPowerOff(jsonObject.getString("IsPowerOff"));
                    device.setIsEnter(jsonObject.getString("IsEnter"));
                    device.setIsExit(jsonObject.getString("IsExit"));
                    device.setIsExpired(jsonObject.getString("IsExpired"));
                    device.setIsOpen(jsonObject.getString("IsOpen"));
                    device.setIsSound(jsonObject.getString("IsSound"));
                    device.setIsShake(jsonObject.getString("IsShake"));
                    // Each notification preference is turned on only when its flag is the string
                    // "1".
                    AppPreferences.getInstance().putBoolean("IsNoti", device.getIsOpen().equals("1"));
                    AppPreferences.getInstance().putBoolean("IsNotiSound", device.getIsSound().equals("1"));
                    AppPreferences.getInstance().putBoolean("IsNotiVibrate", device.getIsShake().equals("1"));
                    deviceCache.insert(device);
                    // initAfterLogin runs before MainDevice starts, and this success path does not
                    // call finish, whereas the failure path does.
                    App.getInstance().initAfterLogin();
                    Intent intent = new Intent(activity, MainDevice.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);// 指定activity退出动画
                } else {
                    ToastUtils.makeText(R.string.get_device_info_fail).show();
                    // On failure auto login is switched off, so the next launch goes through
                    // LoginMode; MService is stopped only when isEnabled returns false.
                    AppPreferences.getInstance().putBoolean("LoginAuto", false);
                    if (!AppPreferences.getInstance().isEnabled()) {
                        stopService(new Intent(activity, MService.class));
                    }
                    Intent intent = new Intent(activity, LoginMode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
                // Cancelled after both outcomes, so the timeout toast no longer appears.
                timeoutTimer.cancel();
            } else if (code == codeUserInfo) {
                if (jsonObject.getInt("Code") == 1) {
                    saveServerFlags(jsonObject);
                    // SelectUserID must be stored before requestDeviceList, which reads it for the
                    // userId parameter and for the per-user SelectDevices list.
                    AppPreferences.getInstance().putInt("SelectUserID", jsonObject.getInt("UserID"));
                    User user = new User();
                    user.setUserId(jsonObject.getInt("UserID"));
                    user.setUserName(jsonObject.getString("UserName"));
                    user.setLoginName(jsonObject.getString("LoginName"));
                    user.setHeadImg(jsonObject.getString("HeadImg"));
                    user.setFirstName(jsonObject.getString("FirstName"));
                    user.setCellPhone(jsonObject.getString("CellPhone"));
                    user.setPrimaryEmail(jsonObject.getString("PrimaryEmail"));
                    user.setAddress(jsonObject.getString("Address1"));
                    user.setIsSOS(jsonObject.getString("IsSOS"));
                    user.setIsVibrate(jsonObject.getString("IsVibrate"));
                    user.setIsOffLine(jsonObject.getString("IsOffLine"));
                    user.setIsLowbat(jsonObject.getString("IsLowbat"));
                    user.setIsPowerOff(jsonObject.getString("IsPowerOff"));
                    user.setIsEnter(jsonObject.getString("IsEnter"));
                    user.setIsExit(jsonObject.getString("IsExit"));
                    user.setIsExpired(jsonObject.getString("IsExpired"));
                    user.setIsOpen(jsonObject.getString("IsOpen"));
                    user.setIsSound(jsonObject.getString("IsSound"));
                    user.setIsShake(jsonObject.getString("IsShake"));
                    AppPreferences.getInstance().putBoolean("IsNoti", user.getIsOpen().equals("1"));
                    AppPreferences.getInstance().putBoolean("IsNotiSound", user.getIsSound().equals("1"));
                    AppPreferences.getInstance().putBoolean("IsNotiVibrate", user.getIsShake().equals("1"));
                    // The user cache is cleared and only the logged-in user is inserted; the
                    // UserList in the device-list reply later updates this entry in place.
                    userCache.deleteAll();// 删除缓存中所有对象
                    userCache.insert(user);
                    requestDeviceList();
                } else {
                    ToastUtils.makeText(R.string.get_user_info_fail).show();
                    AppPreferences.getInstance().putBoolean("LoginAuto", false);
                    if (!AppPreferences.getInstance().isEnabled()) {
                        stopService(new Intent(activity, MService.class));
                    }
                    Intent intent = new Intent(activity, LoginMode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            } else if (code == codeDeviceList) {
                if (jsonObject.getInt("Code") == 1) {
                    // DeviceCode 1 carries a DeviceList and 2 means there are no devices. The
                    // device cache is emptied in every case before the list is read.
                    int deviceCode = jsonObject.getInt("DeviceCode");
                    deviceCache.deleteAll();// 删除缓存中所有的设备
                    if (deviceCode == 1) {
                        JSONArray devices = jsonObject.getJSONArray("DeviceList");
                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject deviceObject = devices.getJSONObject(i);
                            Device device = new Device();
                            device.setDeviceId(deviceObject.getInt("DeviceId"));
                            device.setCellPhone(deviceObject.getString("CellPhone"));
                            device.setDeviceName(deviceObject.getString("DeviceName"));
                            device.setSerialNumber(deviceObject.getString("SerialNumber"));
                            device.setCarNowStatus(deviceObject.getString("CarNowStatus"));
                            if (deviceObject.has("ShowDW")) {
                                device.setShowDW(deviceObject.getInt("ShowDW"));
                            }
                            if (deviceObject.has("Model")) {
                                device.setModel(deviceObject.getInt("Model"));
                            }
                            if (deviceObject.has("ModelName")) {
                                device.setModelName(deviceObject.getString("ModelName"));
                            }
                            device.setParentId(deviceObject.getString("ParentId"));
                            device.setIsSelected(deviceObject.getString("IsSelected"));
                            // Every listed device is stored at level 1, with ParentId and
                            // IsSelected copied as strings.
                            device.setLevel(1);
                            deviceCache.insert(device);
                        }
                    } else if (deviceCode == 2) {
                        ToastUtils.makeText(R.string.no_data).show();
                    }
                    int userCode = jsonObject.getInt("UserCode");
                    if (userCode == 1) {
                        JSONArray users = jsonObject.getJSONArray("UserList");
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject userObject = users.getJSONObject(i);
                            User user = new User();
                            user.setUserId(userObject.getInt("UserID"));
                            user.setUserName(userObject.getString("UserName"));
                            user.setHeadImg(userObject.getString("HeadImg"));
                            user.setParentId(userObject.getString("ParentID"));
                            user.setIsSelected(userObject.getString("IsSelected"));
                            // The logged-in user is already cached from GetUserInfo, so it is
                            // updated rather than inserted and is not stored twice; other users
                            // are inserted at level 1.
                            if (user.getUserId() != AppPreferences.getInstance().getInt("SelectUserID")) {
                                user.setLevel(1);
                                userCache.insert(user);
                            } else {
                                userCache.updateUser(AppPreferences.getInstance().getInt("SelectUserID"), user);
                            }
                        }
                    } else if (userCode == 2) {
                        ToastUtils.makeText(R.string.no_data).show();
                    }
                    // 从SelectDevices中删除被移除的设备Id
                    String removeDeviceIds = jsonObject.getString("RemoveDevices");
                    if (!TextUtils.isEmpty(removeDeviceIds)) {
                        String selectDevices = AppPreferences.getInstance().getIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID"));
                        // Deletes each removed id together with a neighbouring comma, so the list
                        // stays comma-separated. With a comma added at each end, only a whole
                        // entry matches: removing 1 from "1,12" gives "12".
                        if (selectDevices.contains(",")) {
                            if (removeDeviceIds.contains(",")) {
                                String[] removeDeviceIdArray = removeDeviceIds.split(",");
                                for (String removeDeviceId : removeDeviceIdArray) {
                                    // Each pass wraps the current list in commas, replaces the
                                    // matching entry with a single comma and strips the edge
                                    // commas. Example: "3,7,9" minus 7 becomes ",3,9," and then
                                    // "3,9".
                                    selectDevices = ("," + selectDevices + ",").replace("," + removeDeviceId + ",", ",").replaceAll("^,|,$", "");
                                }
                            } else {
                                selectDevices = ("," + selectDevices + ",").replace("," + removeDeviceIds + ",", ",").replaceAll("^,|,$", "");
                            }
                        } else {
                            // A single selected id is cleared when it is one of the removed ids.
                            if (("," + removeDeviceIds + ",").contains("," + selectDevices + ",")) {
                                selectDevices = "";
                            }
                        }
                        // The trimmed list is saved back under the logged-in user's id.
                        AppPreferences.getInstance().putIdString("SelectDevices", AppPreferences.getInstance().getInt("SelectUserID"), selectDevices);
                    }
                    // MainUser opens when either list was reported as present or as empty. Only
                    // when neither code is 1 or 2 does the login stop at an error toast, with
                    // Loading still shown.
                    if (deviceCode == 1 || deviceCode == 2 || userCode == 1 || userCode == 2) {
                        App.getInstance().initAfterLogin();
                        startActivity(new Intent(activity, MainUser.class));
                        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);// 指定activity退出动画
                    } else {
                        ToastUtils.makeText(R.string.get_data_fail).show();
                    }
                } else {
                    ToastUtils.makeText(R.string.get_data_fail).show();
                    AppPreferences.getInstance().putBoolean("LoginAuto", false);
                    if (!AppPreferences.getInstance().isEnabled()) {
                        stopService(new Intent(activity, MService.class));
                    }
                    Intent intent = new Intent(activity, LoginMode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
                // Cancelled after every device-list reply that parsed without throwing.
                timeoutTimer.cancel();
            } else if (code == codeDeviceSetFormat) {
                if (jsonObject.getInt("Code") == 1) {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    // Entries are stored from last to first, so when two entries share a model key
                    // the first one in the list is written last and wins. The key is model plus
                    // locale: model "5" under locale "zh_CN" gives "Model5Languagezh_CN". A reply
                    // whose Code is not 1 leaves the stored formats unchanged.
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        AppPreferences.getInstance().putPrefixedString("DeviceSet", "Model" + object.getString("model") + "Language" + Locale.getDefault().toString(), object.toString());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A login reply that cannot be read is told as a failure and the login choice opens
            // again; the formats' reply is not waited for.
            if (code != codeDeviceSetFormat) {
                ToastUtils.makeText(R.string.get_data_fail).show();
                timeoutTimer.cancel();
                startActivity(new Intent(activity, LoginMode.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            }
        }
    }

    /**
     * Posted after 1.5 seconds when auto login is off, so the loading screen shows briefly before
     * the login choice; removed when the screen is left before then.
     */
    public Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent i = new Intent();
            i.setClass(Loading.this, LoginMode.class);
            // overridePendingTransition is called after finish and startActivity, so it applies to
            // this transition.
            finish();
            startActivity(i);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);// 指定activity退出动画
        }
    };
    /**
     * Only posts message 0 to loginHandler. onCreate posts this runnable on the same handler, so
     * clearing that handler cancels both the delay and the message.
     */
    Runnable loginRunnable = new Runnable() {

        @Override
        public void run() {
            Message message = Message.obtain();
            message.what = 0;
            loginHandler.sendMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.loading);
        // Notification channels are created on every launch, whichever login path follows.
        NotificationHelper.createNotificationChannels(this);
        activity = this;
        // The caches are created before any request is sent, because onResult writes to them.
        userCache = new UserCache();
        deviceCache = new ConnectionClient();
        if (!AppPreferences.getInstance().getBoolean("LoginAuto")) {
            // With auto login off, no request is sent and the timer is never created.
            loginHandler.postDelayed(loginRunnable, 1500);
        } else {// 自动登录
            if (AppPreferences.getInstance().getInt("LoginMode") != 2) {// 2为用户登录
                requestDeviceInfo();
            } else {
                requestUserInfo();
            }
            requestDeviceSetFormat();
            // The timer is created and started right after the requests are issued; a device-info
            // or device-list reply cancels it.
            initTimeoutTimer();
            timeoutTimer.start();
        }
        applyBackground();
        // Registered on both paths. onDestroy removes it, so the shared listener list no longer
        // refers to this activity after it is destroyed.
        NetBroadcastReceiver.listeners.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, including loginRunnable and the
        // message it posts.
        loginHandler.removeCallbacksAndMessages(null);
        NetBroadcastReceiver.listeners.remove(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    // 应用背景图
    private void applyBackground() {
        View parentLayout = findViewById(R.id.rl_parent);
        // The loading background is taken from App's current style.
        parentLayout.setBackgroundResource(App.getInstance().getStyle().getLoadingDrawable());
    }
}
