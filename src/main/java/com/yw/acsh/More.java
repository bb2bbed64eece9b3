/*
 * Shows a per-device menu whose rows open the command, fence, device info, message center,
 * instructions, report, recharge and VIP screens, and each launch passes the current device id
 * under "DeviceID". onCreate works out that id, starts an asynchronous GetDeviceInfo request, and
 * sets which rows are visible from stored preferences. When the reply arrives, onResult turns it
 * into a Device, stores it through ConnectionClient and checks the command row again.
 * hasCommandSet runs twice: first on the locally stored device, then on the fetched one. So the
 * command row can appear or disappear after the reply comes in.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.yw.acsh2.R;

import java.util.HashMap;
import java.util.Locale;

import dao.ConnectionClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Device;

import app.common.AppPreferences;
import app.common.WebServiceClient;

import widget.ToastUtils;

public class More extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener
{
    // UI
    private Activity activity;

    private final int initialFlag = 0;

    /**
     * Device id used by the request and by every screen this menu launches; -1 means the intent
     * carried none.
     */
    private int deviceId;

    private void applyTheme()
    {
        // 标题
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());

        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        App.getInstance().addActivity(this);

        // Set before anything else uses it, because the intents in onClick and the
        // WebServiceClient in requestDeviceInfo take this activity as their context.
        activity = this;

        // intent
        deviceId = getIntent().getIntExtra("DeviceID", -1);

        // 标题
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);

        findViewById(R.id.rl_command).setOnClickListener(this);

        findViewById(R.id.rl_fence).setOnClickListener(this);
        findViewById(R.id.rl_device_info).setOnClickListener(this);
        findViewById(R.id.rl_msg_center).setOnClickListener(this);
        findViewById(R.id.rl_instructions).setOnClickListener(this);
        findViewById(R.id.rl_report).setOnClickListener(this);
        findViewById(R.id.rl_recharge).setOnClickListener(this);
        findViewById(R.id.rl_vip).setOnClickListener(this);

        // When the launching intent has no DeviceID, the device last saved as selected is used
        // instead. This has to happen before requestDeviceInfo and hasCommandSet read deviceId.
        if (deviceId == -1)
        {
            deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
        }

        // The reply arrives later in onResult under request code 0, so the visibility checks that
        // follow still see the locally stored device.
        requestDeviceInfo();

        applyTheme();

        // 有无此项命令
        if (hasCommandSet(new ConnectionClient().getDevice(deviceId)))
        {
            findViewById(R.id.rl_command).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.rl_command).setVisibility(View.GONE);
        }

        // 消息中心
        if (AppPreferences.getInstance().getInt("LoginMode") != 2)
        {
            findViewById(R.id.rl_msg_center).setVisibility(View.GONE);
            findViewById(R.id.rl_fence).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.rl_msg_center).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_fence).setVisibility(View.VISIBLE);
        }

        // 充值
        boolean rechrage = AppPreferences.getInstance().getBoolean("IsPay");

        // Recharge appears only when IsPay is true and the default locale string contains "zh".
        // For example, "zh_CN" or "zh_TW" shows the row, while "en_US" hides it.
        if (rechrage && Locale.getDefault().toString().contains("zh"))
        {
            findViewById(R.id.rl_recharge).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.rl_recharge).setVisibility(View.GONE);
        }

        // VIP
        boolean vip = AppPreferences.getInstance().getBoolean("IsPay2");

        // Uses the same locale test as recharge, but reads the IsPay2 flag.
        if (vip && Locale.getDefault().toString().contains("zh"))
        {
            findViewById(R.id.rl_vip).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.rl_vip).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Pressing Back closes the screen the same way btn_left does. Returning true consumes the
        // event, so the superclass handler does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_left:
        {
            finish();
        }
            break;
        case R.id.rl_command:
        {
            Intent intent = new Intent(activity, Command.class);
            intent.putExtra("DeviceID", deviceId);
            startActivity(intent);
            // overridePendingTransition must come right after startActivity so the slide animation
            // applies to this launch; every row uses the same pair.
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
            break;
        case R.id.rl_fence:
        {
            Intent intent = new Intent(activity, Fence.class);
            intent.putExtra("DeviceID", deviceId);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
            break;
        case R.id.rl_device_info:
        {
            Intent intent = new Intent(activity, DeviceInfo.class);
            intent.putExtra("DeviceID", deviceId);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
            break;
        case R.id.rl_msg_center:
        {
            Intent intent = new Intent(activity, MsgCenter.class);
            intent.putExtra("DeviceID", deviceId);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
            break;
        case R.id.rl_instructions:
        {
            Intent intent = new Intent(activity, DeviceInstructions.class);
            intent.putExtra("DeviceID", deviceId);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
            break;
        case R.id.rl_report:
        {
            Intent intent = new Intent(activity, Report.class);
            intent.putExtra("DeviceID", deviceId);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
            break;
        case R.id.rl_recharge:
        {
            Intent intent = new Intent(activity, Pay.class);
            intent.putExtra("DeviceID", deviceId);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
            break;
        case R.id.rl_vip:
        {
            Intent intent = new Intent(activity, VIP.class);
            intent.putExtra("DeviceID", deviceId);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
            break;
        }
    }

    private void requestDeviceInfo()
    {
        // The 0 here is the request code that onResult checks, and "GetDeviceInfo" names the
        // server action.
        WebServiceClient client = new WebServiceClient(activity, 0, false, "GetDeviceInfo");

        // params
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        params.put("password", AppPreferences.getInstance().getString("LoginPwd"));

        // In LoginMode 2 the integer device id is sent. In any other mode the string "0" goes out
        // instead, so the request names no particular device.
        if (AppPreferences.getInstance().getInt("LoginMode") == 2)
        {
            params.put("deviceId", deviceId);
        }
        else
        {
            params.put("deviceId", "0");
        }

        params.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));

        // The listener is registered before execute so that the reply reaches onResult.
        client.addListener(this);
        client.execute(params);
    }

    @Override
    public void onResult(String action, int requestCode, String jsonString)
    {
        try
        {
            // A malformed reply, or a missing required key, throws JSONException, which is only
            // logged below. Every required getString runs before any preference or view is
            // changed, so a failure leaves the screen and the stored device as they were.
            JSONObject root = new JSONObject(jsonString);

            // 用户请求
            if (requestCode == 0)
            {
                // Only Code 1 counts as success; any other value shows the failure toast and
                // stores nothing.
                int code = root.getInt("Code");
                if (code == 1)
                {
                    Device device = new Device();
                    device.setDeviceId(root.getInt("DeviceId"));
                    device.setCellPhone(root.getString("CellPhone"));
                    device.setDeviceName(root.getString("DeviceName"));
                    device.setSerialNumber(root.getString("SerialNumber"));
                    device.setCarNum(root.getString("CarNum"));
                    device.setHireExpireDate(root.getString("HireExpireDate"));
                    device.setModelName(root.getString("ModelName"));
                    device.setModel(root.getInt("Model"));

                    // ShowDW is the one optional field. When it is absent, the Device keeps
                    // whatever value its constructor gave it.
                    if (root.has("ShowDW"))
                    {
                        device.setShowDW(root.getInt("ShowDW"));
                    }

                    device.setPhoneNum(root.getString("PhoneNum"));
                    device.setCarUserName(root.getString("CarUserName"));

                    device.setIsSOS(root.getString("IsSOS"));
                    device.setIsVibrate(root.getString("IsVibrate"));
                    device.setIsOffLine(root.getString("IsOffLine"));
                    device.setIsLowbat(root.getString("IsLowbat"));
                    device.setIsPowerOff(root.getString("IsPowerOff"));
                    device.setIsEnter(root.getString("IsEnter"));
                    device.setIsExit(root.getString("IsExit"));
                    device.setIsExpired(root.getString("IsExpired"));
                    device.setIsOpen(root.getString("IsOpen"));
                    device.setIsSound(root.getString("IsSound"));
                    device.setIsShake(root.getString("IsShake"));

                    int loginMode = AppPreferences.getInstance().getInt("LoginMode");
                    // Outside LoginMode 2, the device's alert switches are copied into the app's
                    // notification preferences. Exactly "1" becomes true and anything else false;
                    // for example, IsOpen "1" and IsSound "0" store IsNoti true and IsNotiSound
                    // false.
                    if (loginMode != 2)
                    {
                        AppPreferences.getInstance().putBoolean("IsNoti", device.getIsOpen().equals("1"));
                        AppPreferences.getInstance().putBoolean("IsNotiSound", device.getIsSound().equals("1"));
                        AppPreferences.getInstance().putBoolean("IsNotiVibrate", device.getIsShake().equals("1"));
                    }

                    // The check runs again with the fetched model, because it can differ from the
                    // model of the stored device that onCreate checked.
                    if (hasCommandSet(device))
                    {
                        findViewById(R.id.rl_command).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        findViewById(R.id.rl_command).setVisibility(View.GONE);
                    }

                    // Stores the fetched device through ConnectionClient, which is where
                    // onCreate's getDevice reads from on later visits.
                    ConnectionClient client = new ConnectionClient();
                    client.updateDevice(device);
                }
                else
                {
                    ToastUtils.makeText(R.string.get_device_info_fail).show();
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 是否需要 命令设置
     */
    private boolean hasCommandSet(Device device)
    {
        try
        {
            // The key suffix combines the model number and the default locale; model 5 under zh_CN
            // gives "Model5Languagezh_CN". The row counts as available only if the stored "set"
            // array has at least one entry. Unparsable stored text or a missing "set" array throws
            // JSONException, and the method returns false.
            JSONObject root =
                new JSONObject(AppPreferences.getInstance().getPrefixedString("DeviceSet",
                    "Model" + device.getModel() + "Language" + Locale.getDefault().toString()));

            JSONArray list = root.getJSONArray("set");
            return list.length() > 0;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
