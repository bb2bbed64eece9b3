/*
 * Shows one device's VIP description and lets the user change three VIP settings through dialogs:
 * the notification phone with eight alarm switches, the positioning mode, and the upload interval.
 * On every resume, loadVipInfo fetches GetVIPInfo and fills the description. It also fills the
 * phone and alarm fields and caches IsVIP, VIPAddress and VIPUpload in AppPreferences. The phone
 * dialog is prefilled from those fields, while the other two dialogs read the cached preference
 * values. Each confirm sends an update request with the stored login credentials and deviceId, and
 * on a 2005 state it calls loadVipInfo again, so the screen and the cache follow the server.
 */
package com.yw.acsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.AppPreferences;
import app.common.WebServiceClient;

import com.yw.acsh2.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * vip设置界面
 */
public class VIPSet extends Activity {
    /**
     * Device the settings belong to, sent as DeviceId in every request; resolved once in onCreate.
     */
    private int deviceId;
    private TextView vipDesc;
    private String vipPhone; // vip手机号码
    /**
     * Stays null until the first GetVIPInfo response with state 0; only the phone dialog reads it,
     * and a successful phone update refreshes it through loadVipInfo rather than directly.
     */
    private String vipWarnSet; // 报警设置，8项以-分隔，1-开启，0-关闭
    /**
     * Index of the checked upload-interval box; converted to and from the values 5, 10 and 15 when
     * it is sent and when it is cached.
     */
    private int vipUpload; // 上传间隔选项，0-5，1-10，2-15
    /**
     * Index of the checked positioning box, also the tag of that box; reloaded from the cached
     * VIPAddress preference each time the dialog opens and sent unchanged as VIPParameter.
     */
    int vipAddress; // 定位方式选项索引
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vip_set);
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // -1 marks a missing extra, in which case the device selected elsewhere and stored under
        // SelectDeviceID is used.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1) {
            deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
        }

        vipDesc = (TextView) findViewById(R.id.tv_vip_desc);

        // Each click inflates a fresh layout, so the dialog always starts from the latest vipPhone
        // and vipWarnSet values rather than from earlier edits.
        findViewById(R.id.rl_call).setOnClickListener(new View.OnClickListener() { // 设置通知电话
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(VIPSet.this);
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.vip_set_call, null, false);

                final EditText phoneEdit = (EditText) layout.findViewById(R.id.et_phoneNumber);
                phoneEdit.setText(vipPhone);

                // Array position i matches the i-th dash-separated entry of vipWarnSet, both when
                // parsing and when rebuilding the string.
                final CheckBox[] checkBoxes = new CheckBox[] {
                        (CheckBox) layout.findViewById(R.id.cb0),
                        (CheckBox) layout.findViewById(R.id.cb1),
                        (CheckBox) layout.findViewById(R.id.cb2),
                        (CheckBox) layout.findViewById(R.id.cb3),
                        (CheckBox) layout.findViewById(R.id.cb4),
                        (CheckBox) layout.findViewById(R.id.cb5),
                        (CheckBox) layout.findViewById(R.id.cb6),
                        (CheckBox) layout.findViewById(R.id.cb7)};

                try {
                    // For example "1-0-0-1-0-0-0-0" checks cb0 and cb3. If the string has fewer
                    // than eight parts or a non-numeric part, the exception is caught: boxes set
                    // before the failure keep their state and the rest stay unchecked.
                    if (vipWarnSet != null && vipWarnSet.length() > 0) {
                        String[] states = vipWarnSet.split("-");
                        for (int i = 0; i < 8; i++) {
                            checkBoxes[i].setChecked(Integer.parseInt(states[i]) == 1);
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(VIPSet.this);
                builder.setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), null);

                final AlertDialog dialog = builder.create();
                dialog.show();
                // getButton only returns the button once the dialog has been shown, so this must
                // follow show(). Because this handler replaces the default one, the dialog closes
                // only through the explicit dismiss at the end.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Whitespace-only input counts as empty; the toast is shown and the dialog
                        // stays open so the user can correct it.
                        if (phoneEdit.getText().toString().trim().length() == 0) {
                            Toast.makeText(VIPSet.this, R.string.input_phone_num, Toast.LENGTH_LONG).show();

                            return;
                        }

                        // This local shadows the field, so the field keeps its old value until
                        // loadVipInfo reloads it. With cb0 and cb3 checked the loop builds
                        // "1-0-0-1-0-0-0-0", adding a dash after every entry except the last.
                        String vipWarnSet = "";
                        for (int i = 0; i < checkBoxes.length; i++) {
                            if (checkBoxes[i].isChecked()) {
                                vipWarnSet += "1";
                            } else {
                                vipWarnSet += "0";
                            }
                            if (i < checkBoxes.length - 1) {
                                vipWarnSet += "-";
                            }
                        }

                        // Request named UpdateVIPPhone, sent with the same credential keys as
                        // every other request in this screen.
                        WebServiceClient ws = new WebServiceClient(VIPSet.this, 0, true, "UpdateVIPPhone");
                        HashMap<String, Object> properties = new HashMap<String, Object>();
                        properties.put("LoginName", AppPreferences.getInstance().getString("LoginName"));
                        properties.put("Password", AppPreferences.getInstance().getString("LoginPwd"));
                        properties.put("LoginType", AppPreferences.getInstance().getInt("LoginMode"));
                        properties.put("DeviceId", deviceId);
                        // The trimmed phone is sent, so surrounding spaces typed by the user are
                        // dropped.
                        properties.put("VIPPhone", phoneEdit.getText().toString().trim());
                        properties.put("VIPWarnSet", vipWarnSet);
                        ws.addListener(new WebServiceClient.ResultListener() {
                            @Override
                            public void onResult(String requestID, int whichRequest, String result) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    // A state of 2005 is the only response treated as success
                                    // here. Any other state, or a body that is not JSON with an
                                    // integer state, shows the alter_fail toast.
                                    if (json.getInt("state") == 2005) {
                                        loadVipInfo();// 重新加载vip信息
                                        Toast.makeText(VIPSet.this, R.string.updated_success, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(VIPSet.this, R.string.alter_fail, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(VIPSet.this, R.string.alter_fail, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        ws.execute(properties);
                        // The dialog is dismissed right after execute, without waiting for the
                        // result listener.
                        dialog.dismiss();
                    }
                });
            }
        });

        findViewById(R.id.rl_poi).setOnClickListener(new View.OnClickListener() { // 设置定位方式
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(VIPSet.this);
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.vip_set_poi, null, false);
                // Two check boxes used as mutually exclusive choices; their tags, set below, are 0
                // and 1.
                final CheckBox[] radios = new CheckBox[] {
                        (CheckBox) layout.findViewById(R.id.cb0),
                        (CheckBox) layout.findViewById(R.id.cb1)};

                // The initial selection comes from the locally cached preference, which
                // loadVipInfo and a successful update both write.
                vipAddress = AppPreferences.getInstance().getInt("VIPAddress");

                // Makes the check boxes behave like a radio group. A check sets vipAddress to that
                // box's tag, then the loop leaves only the matching box checked. Unchecking the
                // selected box leaves vipAddress unchanged, so the loop checks it again and the
                // selection cannot be cleared. The setChecked calls re-enter this listener, but
                // they fire only when a box's state differs, so the recursion ends.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) { // 如果是选中动作
                            vipAddress = (Integer) buttonView.getTag();
                        }

                        // 再循环设置选中状态
                        for (int i = 0; i < radios.length; i++) {
                            if ((Integer) radios[i].getTag() == vipAddress) {
                                if (!radios[i].isChecked()) {
                                    radios[i].setChecked(true);
                                }
                            } else {
                                if (radios[i].isChecked()) {
                                    radios[i].setChecked(false);
                                }
                            }
                        }
                    }
                };

                // Tags must be set before any box is checked, because the listener unboxes
                // getTag() and a null tag would throw.
                for (int i = 0; i < radios.length; i++) {
                    radios[i].setOnCheckedChangeListener(listener);
                    radios[i].setTag(i);
                }

                try {
                    // A cached index outside 0..1 throws ArrayIndexOutOfBoundsException, which is
                    // caught, leaving no box checked.
                    radios[vipAddress].setChecked(true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(VIPSet.this);
                builder.setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), null);

                final AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same UpdateVIPInfo request as the interval dialog. MethodType 0 selects
                        // positioning mode here, with the chosen index sent as VIPParameter.
                        WebServiceClient ws = new WebServiceClient(VIPSet.this, 0, true, "UpdateVIPInfo");
                        HashMap<String, Object> properties = new HashMap<String, Object>();
                        properties.put("LoginName", AppPreferences.getInstance().getString("LoginName"));
                        properties.put("Password", AppPreferences.getInstance().getString("LoginPwd"));
                        properties.put("LoginType", AppPreferences.getInstance().getInt("LoginMode"));
                        properties.put("DeviceId", deviceId);
                        properties.put("MethodType", 0);
                        properties.put("VIPParameter", vipAddress);
                        ws.addListener(new WebServiceClient.ResultListener() {
                            @Override
                            public void onResult(String requestID, int whichRequest, String result) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    if (json.getInt("state") == 2005) {
                                        loadVipInfo();// 重新加载vip信息
                                        // Sets the static flag on AppPreferences only after the
                                        // server accepted the change.
                                        AppPreferences.flagEnabled = true;
                                        // Caching the index right away means the next opening of
                                        // this dialog shows the new choice even before the reload
                                        // answers.
                                        AppPreferences.getInstance().putInt("VIPAddress", vipAddress); // 更新到本地
                                        Toast.makeText(VIPSet.this, R.string.updated_success, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(VIPSet.this, R.string.alter_fail, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(VIPSet.this, R.string.alter_fail, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        ws.execute(properties);
                        dialog.dismiss();
                    }
                });
            }
        });

        // Existing dialog pattern again, with three interval boxes whose tags are 0, 1 and 2.
        findViewById(R.id.rl_refresh).setOnClickListener(new View.OnClickListener() { // 设置刷新时间
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(VIPSet.this);
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.vip_set_refresh, null, false);
                final CheckBox[] radios = new CheckBox[] {
                        (CheckBox) layout.findViewById(R.id.cb0),
                        (CheckBox) layout.findViewById(R.id.cb1),
                        (CheckBox) layout.findViewById(R.id.cb2)};

                // The cached value is mapped to a box index: 5 gives 0, 10 gives 1, and every
                // other value, including 15 or an unset preference, gives 2.
                switch (AppPreferences.getInstance().getInt("VIPUpload")){
                    case 5:
                        vipUpload = 0;
                        break;
                    case 10:
                        vipUpload = 1;
                        break;
                    default:
                        vipUpload = 2;
                        break;
                }

                // Same radio-group logic as the positioning dialog, but driving vipUpload.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) { // 如果是选中动作
                            vipUpload = (Integer) buttonView.getTag();
                        }

                        // 再循环设置选中状态
                        for (int i = 0; i < radios.length; i++) {
                            if ((Integer) radios[i].getTag() == vipUpload) {
                                if (!radios[i].isChecked()) {
                                    radios[i].setChecked(true);
                                }
                            } else {
                                if (radios[i].isChecked()) {
                                    radios[i].setChecked(false);
                                }
                            }
                        }
                    }
                };

                for (int i = 0; i < radios.length; i++) {
                    radios[i].setOnCheckedChangeListener(listener);
                    radios[i].setTag(i);
                }

                try {
                    // After the switch above, vipUpload is always 0, 1 or 2, so this index is
                    // within the three boxes.
                    radios[vipUpload].setChecked(true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(VIPSet.this);
                builder.setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), null);

                final AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebServiceClient ws = new WebServiceClient(VIPSet.this, 0, true, "UpdateVIPInfo");
                        HashMap<String, Object> properties = new HashMap<String, Object>();
                        properties.put("LoginName", AppPreferences.getInstance().getString("LoginName"));
                        properties.put("Password", AppPreferences.getInstance().getString("LoginPwd"));
                        properties.put("LoginType", AppPreferences.getInstance().getInt("LoginMode"));
                        properties.put("DeviceId", deviceId);
                        // MethodType 1 marks this UpdateVIPInfo call as an upload-interval change
                        // rather than a positioning change.
                        properties.put("MethodType", 1);

                        // Index to value: 0 sends 5, 1 sends 10, 2 sends 15. For example, checking
                        // cb1 sends VIPParameter 10.
                        switch (vipUpload) {
                            case 0:
                                properties.put("VIPParameter", 5);
                                break;
                            case 1:
                                properties.put("VIPParameter", 10);
                                break;
                            case 2:
                                properties.put("VIPParameter", 15);
                                break;
                        }

                        ws.addListener(new WebServiceClient.ResultListener() {
                            @Override
                            public void onResult(String requestID, int whichRequest, String result) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    if (json.getInt("state") == 2005) {
                                        loadVipInfo();// 重新加载vip信息
                                        AppPreferences.flagEnabled = true;
                                        // The raw value, not the index, is cached, so the switch
                                        // at the top of this dialog maps it back to the same box
                                        // the next time it opens.
                                        switch (vipUpload) { // 更新到本地
                                            case 0:
                                                AppPreferences.getInstance().putInt("VIPUpload", 5);
                                                break;
                                            case 1:
                                                AppPreferences.getInstance().putInt("VIPUpload", 10);
                                                break;
                                            case 2:
                                                AppPreferences.getInstance().putInt("VIPUpload", 15);
                                                break;
                                        }
                                        Toast.makeText(VIPSet.this, R.string.updated_success, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(VIPSet.this, R.string.alter_fail, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(VIPSet.this, R.string.alter_fail, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        ws.execute(properties);
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * 从服务器加载VIP信息
     */
    private void loadVipInfo() {
        // Fetches the current VIP state for deviceId with the stored credentials.
        WebServiceClient ws = new WebServiceClient(this, 0, true, "GetVIPInfo");
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("LoginName", AppPreferences.getInstance().getString("LoginName"));
        properties.put("Password", AppPreferences.getInstance().getString("LoginPwd"));
        properties.put("LoginType", AppPreferences.getInstance().getInt("LoginMode"));
        properties.put("DeviceId", deviceId);
        ws.addListener(new WebServiceClient.ResultListener() {
            @Override
            public void onResult(String requestID, int whichRequest, String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // This response uses state 0 for success, unlike the 2005 checked by the
                    // update calls. On any other state the fields and cache are left as they were.
                    if (json.getInt("state") == 0) {
                        // The description is shown as the server sent it, and vipPhone and
                        // vipWarnSet become the prefill for the next phone dialog.
                        vipDesc.setText(json.getString("VIPMsg"));
                        vipPhone = json.getString("VIPPhone");
                        vipWarnSet = json.getString("VIPWarnSet");

                        // 存到本地
                        AppPreferences.getInstance().putBoolean("IsVIP", Integer.parseInt(json.getString("IsVIP")) == 1);
                        // The server sends these numbers as strings, so each is parsed before
                        // caching; the IsVIP string is likewise compared with 1 before being
                        // stored as a boolean. The two dialogs read these cached values when they
                        // open.
                        AppPreferences.getInstance().putInt("VIPAddress", Integer.parseInt(json.getString("VIPAddress")));
                        AppPreferences.getInstance().putInt("VIPUpload", Integer.parseInt(json.getString("VIPUpload")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        ws.execute(properties);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate never loads data, so this call gives the first fill and also refreshes the
        // screen each time the activity returns to the foreground.
        loadVipInfo();
    }
}
