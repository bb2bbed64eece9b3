/*
 * Shows a device's VIP membership screen, lets the user pick one of three yearly packages and
 * WeChat or Alipay, and starts the payment. onResume calls loadVipInfo, which fetches prices,
 * rights rows and VIP flags from the web service and stores the flags in AppPreferences. The pay
 * button asks the pay service for an order, then hands it to the matching SDK. Payment outcomes
 * come back two ways: WeChat results through the com.yw.acsh.pay broadcast to payResultReceiver,
 * Alipay results through payHandler. Either path turns the pay button back on and reloads the VIP
 * info on success.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yw.acsh.wxapi.WXPayEntryActivity;
import com.yw.acsh2.R;

import java.util.HashMap;

import dao.ConnectionClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Device;

import app.common.AppPreferences;
import app.common.WebServiceClient;

/**
 * Field state is shared between the click listeners and the async result callbacks. The prices,
 * selection and pay method must be set before the pay button reads them to build a request.
 */
public class VIP extends Activity {
    private int deviceId;
    private Device device;
    private ConnectionClient deviceRepository;

    private TextView descView;
    private TextView typeDescView;
    private LinearLayout rightsLayout;

    private int year1Price;
    private int year2Price;
    private int year3Price;

    private LinearLayout vip1Layout;
    private LinearLayout vip2Layout;
    private LinearLayout vip3Layout;

    private TextView year1View;
    private TextView year2View;
    private TextView year3View;

    private ImageView wxCheckImage;
    private ImageView aliCheckImage;

    private int payMethod; //1wx,2ali
    /**
     * Holds 1, 2 or 3 and picks which of year1Price, year2Price or year3Price becomes payAmount.
     */
    private int selectedPackage;
    private Button payButton;
    private double payAmount; //支付金额

    IWXAPI wxApi;
    
    /**
     * Listens for the WeChat pay result, sent under the action registered at the end of onCreate.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.yw.acsh.pay")) {
                payButton.setEnabled(true);
                // A missing Result extra reads as 0, so only an explicit 1 counts as success and
                // triggers a reload.
                int payResult = intent.getIntExtra("Result", 0);
                if (payResult == 1) {
                    loadVipInfo();
                }
            }
        }
    };

    /**
     * Created while the activity is being constructed, so it runs on the UI thread. The Alipay
     * worker thread reports through it instead of touching views itself.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The button is disabled as soon as pay is pressed, and this re-enables it for both
            // outcomes.
            payButton.setEnabled(true);

            if (msg.what == 1) {
                loadVipInfo();
            }

            // Whatever the outcome, the result screen is opened with msg.what as Result: 1 for
            // success, 0 otherwise.
            Intent intent = new Intent();
            intent.setClass(VIP.this, WXPayEntryActivity.class);
            intent.putExtra("Result", msg.what);
            startActivity(intent);
        }
    };

    /**
     * Sends the saved login name, password, login mode and the device id to GetVIPInfo, then fills
     * the screen from the JSON reply. The reply is applied only when state is 0. Otherwise, or on
     * a JSONException, the screen and the stored flags keep their earlier values.
     */
    private void loadVipInfo() {
        WebServiceClient client = new WebServiceClient(VIP.this, 0, true, "GetVIPInfo");
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("LoginName", AppPreferences.getInstance().getString("LoginName"));
        params.put("Password", AppPreferences.getInstance().getString("LoginPwd"));
        params.put("LoginType", AppPreferences.getInstance().getInt("LoginMode"));
        params.put("DeviceId", deviceId);
        client.addListener(new WebServiceClient.ResultListener() {
            @Override
            public void onResult(String action, int requestId, String json) {
                JSONObject jo;
                try {
                    jo = new JSONObject(json);
                    if (jo.getInt("state") == 0) {
                        descView.setText(jo.getString("VIPMsg"));
                        typeDescView.setText(jo.getString("infoTitle"));

                        // The server sends the prices as strings, so they are parsed to int. The
                        // pay button later copies them into payAmount.
                        year1Price = Integer.parseInt(jo.getString("Year1"));
                        year2Price = Integer.parseInt(jo.getString("Year2"));
                        year3Price = Integer.parseInt(jo.getString("Year3"));

                        year1View.setText(String.valueOf(year1Price));
                        year2View.setText(String.valueOf(year2Price));
                        year3View.setText(String.valueOf(year3Price));

                        // IsVIP, VIPAddress and VIPUpload are saved so other screens can read the
                        // membership status without calling the server again.
                        AppPreferences.getInstance().putBoolean("IsVIP", Integer.parseInt(jo.getString("IsVIP")) == 1);

                        AppPreferences.getInstance().putInt("VIPAddress", Integer.parseInt(jo.getString("VIPAddress")));
                        AppPreferences.getInstance().putInt("VIPUpload", Integer.parseInt(jo.getString("VIPUpload")));

                        // The settings row ll_set is shown only to members. Its click handler in
                        // onCreate opens VIPSet for this device.
                        if (jo.getInt("IsVIP") == 1) {
                        	findViewById(R.id.ll_set).setVisibility(View.VISIBLE);
                        } 
                        else {
                        	findViewById(R.id.ll_set).setVisibility(View.GONE);
                        }

                        // The list is cleared first because onResume calls this again each time
                        // the screen returns. Without it, the rights rows would pile up.
                        rightsLayout.removeAllViews();
                        JSONArray ja = jo.getJSONArray("infoArr");
                        int len = ja.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject rightsItem = ja.getJSONObject(i);
                            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(VIP.this).inflate(R.layout.vip_rights_item, rightsLayout, false);
                            // This local descView shadows the field, so only the inflated row's
                            // text is set here, not the header description.
                            TextView descView = (TextView) relativeLayout.findViewById(R.id.tv_vip_rights_des);
                            TextView valueView = (TextView) relativeLayout.findViewById(R.id.tv_vip_rights_value);
                            descView.setText(rightsItem.getString("arrMsg"));
                            valueView.setText(rightsItem.getString("arrPrice"));
                            rightsLayout.addView(relativeLayout);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // The request is asynchronous, so onResume returns before the views are filled.
        client.execute(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vip);

        findViewById(R.id.btn_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VIP.this.finish();
            }
        });

        // A DeviceID extra of -1, or no extra at all, falls back to the device saved as
        // SelectDeviceID.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1) {
            deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
        }
        deviceRepository = new ConnectionClient();
        device = deviceRepository.getDevice(deviceId);

        // The API object is built with the app id kept in AppPreferences. The same id is
        // registered and placed into every PayReq later.
        wxApi = WXAPIFactory.createWXAPI(VIP.this, AppPreferences.wechatAppId);

        // Defaults are WeChat and package 3. Until the user taps otherwise, payAmount comes from
        // year3Price.
        payMethod = 1;
        selectedPackage = 3;

        descView = (TextView) findViewById(R.id.tv_vip_desc);
        typeDescView = (TextView) findViewById(R.id.tv_type_desc);
        rightsLayout = (LinearLayout) findViewById(R.id.ll_rights);

        vip1Layout = (LinearLayout) findViewById(R.id.ll_vip1);
        vip2Layout = (LinearLayout) findViewById(R.id.ll_vip2);
        vip3Layout = (LinearLayout) findViewById(R.id.ll_vip3);

        year1View = (TextView) findViewById(R.id.tv_year1);
        year2View = (TextView) findViewById(R.id.tv_year2);
        year3View = (TextView) findViewById(R.id.tv_year3);

        wxCheckImage = (ImageView) findViewById(R.id.iv_wx);
        aliCheckImage = (ImageView) findViewById(R.id.iv_ali);

        payButton = (Button) findViewById(R.id.btn_pay);

        // One listener serves all three price boxes. It sets selectedPackage and gives only the
        // tapped box the pressed background.
        OnClickListener packageListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ll_vip1:
                        selectedPackage = 1;
                        vip1Layout.setBackgroundResource(R.drawable.bg_price_box_pressed);
                        vip2Layout.setBackgroundResource(R.drawable.bg_price_box_normal);
                        vip3Layout.setBackgroundResource(R.drawable.bg_price_box_normal);
                        break;

                    case R.id.ll_vip2:
                        selectedPackage = 2;
                        vip1Layout.setBackgroundResource(R.drawable.bg_price_box_normal);
                        vip2Layout.setBackgroundResource(R.drawable.bg_price_box_pressed);
                        vip3Layout.setBackgroundResource(R.drawable.bg_price_box_normal);
                        break;

                    case R.id.ll_vip3:
                        selectedPackage = 3;
                        vip1Layout.setBackgroundResource(R.drawable.bg_price_box_normal);
                        vip2Layout.setBackgroundResource(R.drawable.bg_price_box_normal);
                        vip3Layout.setBackgroundResource(R.drawable.bg_price_box_pressed);
                        break;
                }
            }
        };
        vip1Layout.setOnClickListener(packageListener);
        vip2Layout.setOnClickListener(packageListener);
        vip3Layout.setOnClickListener(packageListener);

        // Passes the same deviceId on to VIPSet, so settings apply to the device shown here.
        findViewById(R.id.ll_set).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(VIP.this, VIPSet.class);
                intent.putExtra("DeviceID", deviceId);
                startActivity(intent);
            }
        });

        // Sets payMethod to 1 for WeChat or 2 for Alipay and moves the check mark to match.
        OnClickListener payMethodListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_wx:
                        payMethod = 1;
                        wxCheckImage.setImageResource(R.drawable.cb_circle_pressed);
                        aliCheckImage.setImageResource(R.drawable.cb_circle_normal);

                        break;

                    case R.id.rl_ali:
                        payMethod = 2;
                        wxCheckImage.setImageResource(R.drawable.cb_circle_normal);
                        aliCheckImage.setImageResource(R.drawable.cb_circle_pressed);
                        break;
                }
            }
        };
        findViewById(R.id.rl_wx).setOnClickListener(payMethodListener);
        findViewById(R.id.rl_ali).setOnClickListener(payMethodListener);

        // Builds a payment request from the current package and method. The pay service URL is
        // chosen by the iServer preference: 1 picks the first host, and any other value picks the
        // second.
        findViewById(R.id.btn_pay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks repeat orders while one is pending. The receiver or
                // payHandler turns it back on.
                payButton.setEnabled(false);
                // Saved as 10 plus the package, so packages 1, 2 and 3 store 11, 12 and 13.
                AppPreferences.getInstance().putInt("PayType", 10 + selectedPackage);
                switch (selectedPackage) {
                case 1:
                	payAmount = year1Price;
                	break;
                case 2:
                	payAmount = year2Price;
                	break;
                case 3:
                	payAmount = year3Price;
                	break;
                }
                // Any payMethod other than 1 takes the Alipay branch.
                if (payMethod == 1) {
                    // The WeChat order is only requested when the WeChat app is installed.
                    if (wxApi.isWXAppInstalled()) {
                        WebServiceClient client;
                        
                        if (AppPreferences.getInstance().getInt("iServer") == 1)
                        	client = new WebServiceClient(VIP.this, "http://pay.server1.example/payservice.asmx", 1, true, "WxPayNew");
                        else
                        	client = new WebServiceClient(VIP.this, "http://pay.server2.example/payservice.asmx", 1, true, "WxPayNew");
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("LoginName", AppPreferences.getInstance().getString("LoginName"));
                        params.put("Password", AppPreferences.getInstance().getString("LoginPwd"));
                        params.put("LoginType", AppPreferences.getInstance().getInt("LoginMode"));
                        params.put("DeviceId", deviceId);
                        params.put("ObjType", "2");
                        params.put("SimNum", device.getSerialNumber());
                        // WeChat takes the amount as an integer count of hundredths. A year price
                        // of 198 becomes 19800 and is sent as "19800".
                        params.put("TotalFee", String.valueOf((int) (payAmount * 100)));
                        params.put("ApiUrl", AppPreferences.getInstance().getString("ServerPath"));
                        // A Code of 0 means the reply carries the prepay fields needed to sign a
                        // PayReq. Any other code shows the server's Message as a toast.
                        client.addListener(new WebServiceClient.ResultListener() {
                            @Override
                            public void onResult(String action, int requestId, String json) {
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    int retCode = jsonObject.getInt("Code");
                                    // Each PayReq field is copied straight from the reply. The SDK
                                    // then sends the request only if registering the app id
                                    // returns true. The outcome arrives later through the
                                    // com.yw.acsh.pay broadcast, not through this callback.
                                    if (retCode == 0) {
                                        PayReq req = new PayReq();
                                        req.appId = AppPreferences.wechatAppId;
                                        req.partnerId = jsonObject.getString("partnerid");
                                        req.prepayId = jsonObject.getString("prepay_id");
                                        req.nonceStr = jsonObject.getString("nonce_str");
                                        req.timeStamp = jsonObject.getString("timestamp");
                                        req.packageValue = jsonObject.getString("package");
                                        req.sign =jsonObject.getString("sign");

                                        // 将该app注册到微信
                                        if (wxApi.registerApp(AppPreferences.wechatAppId))
                                            wxApi.sendReq(req);
                                    } else {
                                        String retMessage = jsonObject.getString("Message");
                                        Toast.makeText(VIP.this, retMessage, 3000).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        client.execute(params);
                    }
                } 
                else {
                    // The Alipay order uses the same login and device fields as WeChat. The
                    // subject text and the amount are sent in the WIDsubject and WIDtotal_fee
                    // fields.
                    WebServiceClient client;
                    if (AppPreferences.getInstance().getInt("iServer") == 1)
                    	client = new WebServiceClient(VIP.this, "http://pay.server1.example/payservice.asmx", 2, true, "AliPayNew");
                    else
                    	client = new WebServiceClient(VIP.this, "http://pay.server2.example/payservice.asmx", 2, true, "AliPayNew");
                    
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("LoginName", AppPreferences.getInstance().getString("LoginName"));
                    params.put("Password", AppPreferences.getInstance().getString("LoginPwd"));
                    params.put("LoginType", AppPreferences.getInstance().getInt("LoginMode"));
                    params.put("DeviceId", deviceId);
                    params.put("ObjType", "2");
                    params.put("SimNum", device.getSerialNumber());
                    params.put("WIDsubject", "爱车生活平台设备会员费");
                    // Here the amount is sent as the decimal string of the double, so 198 becomes
                    // "198.0", not a count of hundredths.
                    params.put("WIDtotal_fee", String.valueOf(payAmount));
                    params.put("ApiUrl", AppPreferences.getInstance().getString("ServerPath"));
                    client.addListener(new WebServiceClient.ResultListener() {
                        @Override
                        public void onResult(String action, int requestId, String json) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                int retCode = jsonObject.getInt("Code");
                                if (retCode == 0) {
                                    final String orderInfo = jsonObject.getString("result");

                                    // PayTask.pay blocks while the Alipay flow runs, so it is
                                    // called on a new thread. The outcome goes back through
                                    // payHandler.
                                    Runnable payRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            PayTask alipay = new PayTask(VIP.this);

                                            String result = alipay.pay(orderInfo, true);
                                            Log.i("Pay", result);

                                            // The start index skips the 13 characters of
                                            // "resultStatus=" plus one more, and the end is the
                                            // "};memo=" marker. For "resultStatus={9000};memo=..."
                                            // the slice is "9000".
                                            String rt = result.substring(result.indexOf("resultStatus=") + 14, result.indexOf("};memo="));
                                            // Status 9000 or 8000 is sent as what=1, which
                                            // triggers the reload. Any other status is sent as 0.
                                            if (rt.equals("9000") || rt.equals("8000")) {
                                                payHandler.sendEmptyMessage(1);
                                            } else {
                                                payHandler.sendEmptyMessage(0);
                                            }
                                        }
                                    };

                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                } else {
                                    String retMessage = jsonObject.getString("Message");
                                    Toast.makeText(VIP.this, retMessage, 3000).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    client.execute(params);
                }
            }
        });
        // The receiver is registered once per onCreate and removed in onDestroy, so WeChat results
        // reach this screen while it exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yw.acsh.pay");
        registerReceiver(payResultReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterPayReceiver();
    }

    /**
     * Reloading on every resume refreshes prices and the VIP flags after returning from VIPSet or
     * a pay result screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadVipInfo();
    }

    /**
     * unregisterReceiver throws if the receiver is not registered. The exception is caught so
     * onDestroy finishes anyway.
     */
    private void unregisterPayReceiver() {
        try {
            unregisterReceiver(payResultReceiver);
        } catch (Exception e) {
        }
    }

}
