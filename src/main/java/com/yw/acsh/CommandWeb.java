/*
 * Shows in a WebView the page whose address comes from the starting intent's "url" extra. The
 * title bar's left button closes the screen with a slide-right animation, and the Back key does
 * the same once the WebView has no history left to step back through.
 */
package com.yw.acsh;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yw.acsh2.R;

/**
 * Page of a command (Command starts it with the extra "url"), shown in a WebView.
 */
public class CommandWeb extends BaseActivity implements View.OnClickListener {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.command_web);
		findViewById(R.id.btn_left).setOnClickListener(this);
		// The top bar takes its background from the app's current style.
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		webView = (WebView) findViewById(R.id.wv);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links loading inside this WebView instead of
		// handing them to an outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down of Back is taken; returning true consumes it so the activity's own
		// finish does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webView.canGoBack())
				webView.goBack();
			else
				finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
