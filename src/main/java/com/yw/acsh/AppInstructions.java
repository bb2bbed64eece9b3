/*
 * Help screen that loads a fixed web page into a WebView. JavaScript, DOM storage, databases, zoom
 * and geolocation are enabled, file access is off and the cache is bypassed. The progress bar is
 * hidden when a page finishes, and links open inside the same WebView. Back steps through the
 * WebView's history before closing the screen.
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

import com.yw.acsh2.R;

/**
 * 应用说明
 * 
 **/
public class AppInstructions extends BaseActivity implements View.OnClickListener {

	private AppInstructions activity;
	private WebView webView;

	/**
	 * 设置标题样式
	 */
	private void applyTitleStyle() {
		findViewById(R.id.rl_title).setBackgroundResource(
				App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(
				App.getInstance().getStyle().getBackgroundColor());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:

			finish();

			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature is requested before setContentView, which the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_instructions);
		activity = this;
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		
		webView = (WebView) findViewById(R.id.web);

		WebSettings webSettings = webView.getSettings();
		// 设置与Js交互的权限
		webSettings.setJavaScriptEnabled(true);

		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		// 开启缩放
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		// File access is off, and LOAD_NO_CACHE fetches every page from the network.
		webSettings.setAllowFileAccess(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 开启地理定位权限
		String dir = this.getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		// Geolocation data is kept in the app-private "database" directory, which getDir creates
		// when it is absent.
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(dir);

		webView.requestFocus();

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Runs after every finished page load, so the bar is also hidden after later
				// navigations.
				findViewById(R.id.pb).setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the link itself instead of handing it to
				// another app.
				return false;
			}

		});
		// 设置标题样式
		applyTitleStyle();
		// 设置显示的网页
		webView.loadUrl("http://www.tracker-help.example/acsh2.html");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back goes to the previous web page while one exists, and closes the screen only at
			// the first page.
			if (webView.canGoBack())
				webView.goBack();
			else
				finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
