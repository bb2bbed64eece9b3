/*
 * Shows a device's instructions page in a WebView. onCreate resolves the device id, looks the
 * device up, configures the WebView and asks the web service for the base instructions URL. When
 * onResult gets code 1 and a device was found, it loads that URL with the device model and the
 * default locale as query parameters; otherwise it shows the no-result text. The progress bar is
 * hidden when a page finishes loading or when there is nothing to load. The back key steps through
 * WebView history before it leaves the screen.
 */
package com.yw.acsh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.yw.acsh2.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import dao.ConnectionClient;

import org.json.JSONException;
import org.json.JSONObject;

import model.Device;

import app.common.AppPreferences;
import app.common.WebServiceClient;

public class DeviceInstructions extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener {

	/**
	 * Holds this screen so the web request can be given the activity as its context.
	 */
	private DeviceInstructions activity;
	private int deviceId;
	private Device device;
	private ConnectionClient deviceDao = new ConnectionClient();
	/**
	 * Tag passed with the request and checked in onResult, so replies carrying any other type
	 * leave the screen unchanged.
	 */
	private final int requestType = 1;
	private String instructionsUrl;
	private WebView webView;
	private TextView noResultView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_instructions);
		
		
		activity = this;

		// -1 means the intent carried no DeviceID, so the stored device selection is used instead.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");

		findViewById(R.id.btn_left).setOnClickListener(this);

		// The lookup can return null, and onResult then shows the no-result view instead of
		// loading a page.
		device = deviceDao.getDevice(deviceId);
		webView = (WebView) findViewById(R.id.web);
		noResultView = (TextView) findViewById(R.id.tv_no_result);
		
		WebSettings settings = webView.getSettings();  
		settings.setJavaScriptEnabled(true);  
		settings.setDomStorageEnabled(true); // 设置适应Html5的一些方法
		settings.setDatabaseEnabled(true);
		settings.setSupportZoom(true); 
		settings.setBuiltInZoomControls(true);
		settings.setLoadsImagesAutomatically(true); 
		settings.setUseWideViewPort(true);		 
		settings.setAllowFileAccess(true); // 设置可以访问文件  
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存  
		
		// getDir returns this private app directory, creating it if needed, for the WebView to
		// keep its geolocation data in.
		String dir = getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath();  
	    settings.setGeolocationEnabled(true);// 启用地理定位  
	    settings.setGeolocationDatabasePath(dir);// 设置定位的数据库路径  
		
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient(){
			// Loading every link in this same view and returning true keeps navigation inside the
			// WebView, which gives the back key a history to step through.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every finished page, including later navigations, so the spinner only
				// ever goes away here or in onResult.
				findViewById(R.id.pb).setVisibility(View.GONE);
			};
		});
		
		applyTitleBackground();
		// Called last because onResult writes to webView and noResultView, which must already be
		// bound.
		loadInstructions();
	}
	
	
	private void loadInstructions() {
		// Sends GetInstructionsUrl with the stored login name, password and login mode, plus a
		// fixed phoneType of 1; the reply reaches onResult tagged with requestType.
		WebServiceClient request = new WebServiceClient(activity, requestType, false, "GetInstructionsUrl");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
		map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
		map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
		map.put("phoneType", 1);
		request.addListener(this);
		request.execute(map);
		
	}
	
	private void applyTitleBackground() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}

	/**
	 * A code other than 1, or a response that fails to parse, shows the no-result view and hides
	 * the progress bar.
	 */
	@Override
	public void onResult(String method, int type, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if(type == requestType) {
				int code = json.getInt("Code");
				if (code == 1) {
					instructionsUrl = json.getString("InstructionsUrl");
					// For model "A1" and a default locale of en_US, this loads the returned URL
					// followed by "?modelType=A1&language=en_US".
					if(device != null)
						webView.loadUrl(instructionsUrl+"?modelType="+device.getModel()+"&language="+Locale.getDefault().toString());
					else {
						noResultView.setVisibility(View.VISIBLE);
						findViewById(R.id.pb).setVisibility(View.GONE);
					}
				}else {
					noResultView.setVisibility(View.VISIBLE);
					findViewById(R.id.pb).setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			noResultView.setVisibility(View.VISIBLE);
			findViewById(R.id.pb).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first moves through pages opened in the WebView and only leaves the screen once
		// there is no history left.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}else {
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
	}

}
