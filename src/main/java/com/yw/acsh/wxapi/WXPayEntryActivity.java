/*
 * Shows the outcome of a WeChat Pay request. onCreate and onNewIntent pass the intent to the
 * WeChat API, which calls back onResp; onResp sends 1 or 0 to resultHandler. resultHandler updates
 * the status views, broadcasts the result to this app's package, and, when PayType is above 10,
 * schedules a jump to VIPSet after 3 seconds. An intent that carries a "Result" extra is shown
 * directly in onCreate. onDestroy cancels a pending jump.
 */
package com.yw.acsh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yw.acsh.VIPSet;
import com.yw.acsh2.R;

import app.common.AppPreferences;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	
	private TextView statusText;
	private ImageView statusImage;

	private boolean paySucceeded = false;
	private IWXAPI wxApi;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		setContentView(R.layout.payresult);
		statusText = (TextView) this.findViewById(R.id.textView_status);
		statusImage = (ImageView) this.findViewById(R.id.imageView_status);


		TextView title = (TextView) this.findViewById(R.id.tv_title);
		// The same PayType > 10 check also decides whether to jump to VIPSet.
		if(AppPreferences.getInstance().getInt("PayType") > 10) {
			title.setText(R.string.vip);
		}

		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		wxApi = WXAPIFactory.createWXAPI(this, AppPreferences.wechatAppId);
		// If the intent holds WeChat SDK data, this dispatches it to onReq or onResp on this
		// activity.
		wxApi.handleIntent(getIntent(), this);
		if(getIntent().hasExtra("Result")) {
			// Only the value 0 shows failure; any other value, e.g. 1, goes on to the PayType
			// check.
			if(getIntent().getIntExtra("Result", 1) == 0) {
				statusText.setText(R.string.recharge_fail);
				statusImage.setBackgroundResource(R.drawable.recharge_fail);
			}
			else if(AppPreferences.getInstance().getInt("PayType") > 10) {
				// After 3000 ms, finishRunnable messages finishHandler, which opens VIPSet and
				// closes this screen.
				finishHandler.postDelayed(finishRunnable, 3000);
				AppPreferences.flagEnabled = true;
			}
		}
	}
	/**
	 * Acts on any message, whatever its what value.
	 */
	public Handler finishHandler = new Handler() {
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			intent.setClass(WXPayEntryActivity.this,
					VIPSet.class);
			WXPayEntryActivity.this.startActivity(intent);
			WXPayEntryActivity.this.finish();
		};
	};
	Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			Message message = Message.obtain();
			message.what = 0;
			finishHandler.sendMessage(message);
		}
	};
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls return the newest one.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes a still-pending finishRunnable so VIPSet is not started after this activity is
		// gone.
		finishHandler.removeCallbacks(finishRunnable);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("MicroMsg.SDKSample.WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);

		// Only pay responses are handled: errCode 0 becomes message 1, and any other code becomes
		// message 0.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if(resp.errCode == 0){
				resultHandler.sendEmptyMessage(1);
			}
			else{
				resultHandler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Created on the thread that builds the activity, so handleMessage can update the views.
	 */
	private Handler resultHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				
				if(msg.what == 1){
					Log.i("MicroMsg.SDKSample.WXPayEntryActivity", "recharge_success");
					statusText.setText(R.string.recharge_success);
					statusImage.setBackgroundResource(R.drawable.recharge_success);
					paySucceeded = true;

					if(AppPreferences.getInstance().getInt("PayType") > 10){
						finishHandler.postDelayed(finishRunnable, 3000);
						AppPreferences.flagEnabled = true;
					}

				}
				else{
					Log.i("MicroMsg.SDKSample.WXPayEntryActivity", "recharge_fail");
					statusText.setText(R.string.recharge_fail);
					statusImage.setBackgroundResource(R.drawable.recharge_fail);
				}
				Intent intent = new Intent();  
				// setPackage limits delivery to this app; "Result" carries msg.what (1 success, 0
				// failure), the same extra that onCreate reads.
				intent.setAction("com.yw.acsh.pay");
				intent.setPackage(WXPayEntryActivity.this.getPackageName());
				intent.putExtra("Result", msg.what);
                WXPayEntryActivity.this.sendBroadcast(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	};

	
}
