package com.yw.acsh.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.yw.acsh.App;
import com.yw.acsh.Loading;
import com.yw.acsh.MainDevice;
import com.yw.acsh.MainUser;
import com.yw.acsh2.R;

import java.util.HashMap;

import dao.ConnectionClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.NotificationHelper;
import app.common.WebServiceClient;
import widget.ToastUtils;

/**
 * Foreground service that polls for new warnings, posts one notification per warning, and keeps
 * the unread count and last-seen message id for the current user or device.
 */
public class MService extends Service implements WebServiceClient.ResultListener {

    private MService serviceContext;

    private Thread pollThread = null;
    private ConnectionClient client = new ConnectionClient();
    /**
     * Created during service construction on the main thread, so each poll request is issued from
     * the main looper rather than from pollThread.
     */
    private Handler pollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try{
                super.handleMessage(msg);
                //请求新告警
                if(AppPreferences.getInstance().getInt("LoginMode") == 2)
                {
                    fetchNewWarnings( AppPreferences.getInstance().getLoginInt("MaxMsgID" , AppPreferences.getInstance().getInt("SelectUserID")));
                }
                else
                {
                    fetchNewWarnings(AppPreferences.getInstance().getLoginInt("MaxMsgID" , AppPreferences.getInstance().getInt("SelectDeviceID")));
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }

    };
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //请求最新告警
    private void fetchNewWarnings(int maxMessageId)
    {
        // serviceContext is set in onCreate, and polling only begins after onStartCommand, so it
        // is never null here.
        WebServiceClient wsc = new WebServiceClient(serviceContext, 1, true, "GetNewWarn");
        HashMap<String,Object> params = new HashMap<>();
        params.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        params.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
        params.put("maxMessageId", maxMessageId);
        params.put("pageSize", 1);
        wsc.addListener(this);
        wsc.execute(params);
    }

    /**
     * Reset at the start of each batch in onResult, so only the first notification of a batch may
     * vibrate or sound and the rest stay silent.
     */
    private boolean alertSounded = false;
    private void showNotification(final int deviceId, String deviceName, final int notiType , final String content)
    {
            Intent notifyIntent = new Intent();
            if(AppPreferences.getInstance().getInt("LoginMode") == 2)
            {
                notifyIntent.setClass(serviceContext , MainUser.class);
            }
            else
            {
                notifyIntent.setClass(serviceContext, MainDevice.class);
            }
            notifyIntent.putExtra("type", notiType);
            // Reuses an existing MainUser or MainDevice instance by clearing the activities above
            // it; the "type" extra carries the warning type.
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!alertSounded) {
                NotificationHelper.showNotification(serviceContext, deviceName, content, notifyIntent, deviceId, AppPreferences.getInstance().getBoolean("IsNotiVibrate"), AppPreferences.getInstance().getBoolean("IsNotiSound"));
                alertSounded = true;
            } else
                NotificationHelper.showNotification(serviceContext, deviceName, content, notifyIntent, deviceId, false, false);
    }


    @Override
    public void onResult(String apiId, int resultCode, String info) {
        try {
            // Parsed before resultCode is checked, so a non-JSON reply ends in the JSONException
            // handler even when the call failed; any resultCode other than 1 is otherwise ignored.
            JSONObject obj = new JSONObject(info);
            if (resultCode == 1) {
                int code = obj.getInt("Code");
                if (code == 1) {
                    JSONArray msgAry = obj.getJSONArray("MessageList");
                    alertSounded = false;
                    for(int i = 0 ; i < msgAry.length() ; i++){
                        JSONObject warnObj = msgAry.getJSONObject(i);

                        String content = "";
                        int notiType = warnObj.getInt("NotificationType");

                        // Known types get a local string; any other type falls back to the
                        // server's own "Message" text.
                        switch(notiType){
                            case 1:
                                content = getResources().getString(R.string.alarmZoneIn);
                                break;
                            case 2:
                                content = getResources().getString(R.string.alarmZoneOut);
                                break;
                            case 3:
                                content = getResources().getString(R.string.alarmLowPower);
                                break;
                            case 4:
                                content = getResources().getString(R.string.Speed_Alarm);
                                break;
                            case 5:
                                content = getResources().getString(R.string.alarmSOS);
                                break;
                            case 6:
                                content = getResources().getString(R.string.alarmDisPower);
                                break;
                            case 7:
                                content = getResources().getString(R.string.alarmVibration);
                                break;
                            case 8:
                                content = getResources().getString(R.string.alarmDisplacement);
                                break;
                            case 9:
                                content = getResources().getString(R.string.alarmOffline);
                                break;
                            case 10:
                                content = getResources().getString(R.string.alarmFatigue);
                                break;
                            case 11:
                                content = getResources().getString(R.string.alarmVSS);
                                break;
                            case 12:
                                content = getResources().getString(R.string.alarmOilAnomaly);
                                break;
                            case 13:
                                content = getResources().getString(R.string.alarmRouteDeviation);
                                break;
                            case 14:
                                content = getResources().getString(R.string.alarmIllegalLaunch);
                                break;
                            case 15:
                                content = getResources().getString(R.string.alarmDeviceFailure);
                                break;

                            case 29:
                                content = getResources().getString(R.string.Full_electric_reminder);

                                break;
                            case 51:
                                content = getResources().getString(R.string.low_temperature_alert);

                                break;
                            case 52:
                                content = getResources().getString(R.string.high_temperature_alert);
                                break;

                            case 28:
                                content = getResources().getString(R.string.remove_alarm);
                                break;
                            case 31:
                                content = getResources().getString(R.string.alarmFallOff);
                                break;
                            case 32:
                                content = getResources().getString(R.string.alarmCutLine);
                                break;
                            case 33:
                                content = getResources().getString(R.string.alarmUncap);
                                break;
                            case 34:
                                content = getResources().getString(R.string.alarmPhone);
                                break;
                            case 35:
                                content = getResources().getString(R.string.Tilting_alarm);
                                break;
                            default:
                                content = warnObj.getString("Message");
                                break;
                        }

                        showNotification( warnObj.getInt("DeviceID"), warnObj.getString("DeviceName"), notiType, content);
                    }
                    // The badge of the main screens shows the count kept under the same id.
                    int badgeId = AppPreferences.getInstance().getInt(AppPreferences.getInstance().getInt("LoginMode") == 2 ? "SelectUserID" : "SelectDeviceID");
                    // Adds the batch size to the stored count. With 3 unread and 2 new warnings it
                    // becomes 5.
                    AppPreferences.getInstance().putLoginInt("UnReadMsg", badgeId, AppPreferences.getInstance().getLoginInt("UnReadMsg", badgeId) + msgAry.length());
                    if(AppPreferences.getInstance().getInt("LoginMode") == 2) {
                        // The first element's ExceptionID becomes the new MaxMsgID, so the list is
                        // taken as newest first. An empty MessageList throws here after the count
                        // was rewritten unchanged, and the broadcast below is not sent.
                        AppPreferences.getInstance().putLoginInt("MaxMsgID", AppPreferences.getInstance().getInt("SelectUserID"), msgAry.getJSONObject(0).getInt("ExceptionID"));
                    }else{
                        AppPreferences.getInstance().putLoginInt("MaxMsgID", AppPreferences.getInstance().getInt("SelectDeviceID"), msgAry.getJSONObject(0).getInt("ExceptionID"));
                    }
                    // Tells the open screens to reload the unread count.
                    sendBroadcast(new Intent("ACSH2.BrodcastForUnreadMsg"));
                }
                else if(code == 4) {
                    //密码认证错误
                    ToastUtils.makeText(R.string.pwd_error_and_login).show();
                    // Rejected credentials: auto-login is turned off, all screens are closed,
                    // polling stops, and the app restarts at Loading.
                    AppPreferences.getInstance().putBoolean("LoginAuto", false);
                    App.getInstance().finishAllActivities();
                    App.clearUserList();
                    stopService(new Intent(serviceContext, MService.class));
                    Intent intent = new Intent(serviceContext, Loading.class);
                    // Needed because the activity is started from a service context, not from an
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MService.this.startActivity(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext = this;
        // Created here but started in onStartCommand; a second start throws
        // IllegalThreadStateException and is caught there, so repeated start commands never run a
        // second loop.
        pollThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while(true){
                            // The first poll goes out at once; after that the gap is 10 s while
                            // the app is in the foreground and 45 s while it is in the background.
                            pollHandler.sendEmptyMessage(0);
                        if (!App.getInstance().isInForeground()){
                            Thread.sleep(45000);
                            continue;
                        }
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pollThread != null)
            pollThread.interrupt();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent notificationIntent = new Intent();
        if(AppPreferences.getInstance().getInt("LoginMode") == 2)
        {
            notificationIntent.setClass(serviceContext, MainUser.class);
        }
        else
        {
            notificationIntent.setClass(serviceContext, MainDevice.class);
        }

        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE exists only from API 23, and newer Android versions require a mutability
        // flag on every PendingIntent.
        if(Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channel id and name are both appName. Lights, vibration and sound are all off, so
            // this ongoing notification stays quiet despite IMPORTANCE_MAX.
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.appName), getString(R.string.appName), NotificationManager.IMPORTANCE_MAX);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(this)
                    .setChannelId(getString(R.string.appName))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis()).build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    ;
            notification = builder.build();
        }

        notification.defaults = Notification.DEFAULT_VIBRATE;
        // Id 1 ties this notification to the foreground state for as long as the service runs.
        startForeground(1, notification);

        try {
            if (pollThread != null)
                pollThread.start();
        } catch (IllegalThreadStateException e1) {
            e1.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

        // The default return value lets the system recreate the service after it is killed,
        // possibly with a null intent; the intent is not read here.
        return super.onStartCommand(intent, flags, startId);
    }
}
