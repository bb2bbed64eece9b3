/*
 * Each subclass is added to App in onCreate and removed in onDestroy. It also sets App's shared
 * foreground flag on resume and clears it on pause, so the flag follows whichever activity resumed
 * or paused last. Every ACTION_DOWN is checked against the focused view before normal delivery
 * runs.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Base for plain activities: registers itself with App for its whole lifetime, marks the app
 * in the foreground only while resumed, and hides the keyboard when a touch lands outside the
 * focused EditText.
 */
public class BaseActivity extends Activity {

	public void finishWithAnimation(int in, int out) {
		super.finish();
		overridePendingTransition(in, out);
	}

	/**
	 * Returns true only for a non-null EditText whose window rectangle does not contain the point.
	 * The bounds are strict, so for a field at (100,200) sized 300x50, a touch at x=100 counts as
	 * outside.
	 */
	public boolean isTouchOutsideEditText(View view, MotionEvent event) {
		if ((view != null) && (view instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			view.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			if ((event.getX() > left) && (event.getX() < right) && (event.getY() > top) && (event.getY() < bottom)) {
				// 点击EditText内区域
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			if (isTouchOutsideEditText(view, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// view is non-null here, since the check above returns false for null.
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		} else {
			// Other actions take the platform's order: the window's views get the event first,
			// then onTouchEvent if none of them consumed it.
			if (getWindow().superDispatchTouchEvent(ev)) {
				return true;
			}
			return onTouchEvent(ev);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance().removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.getInstance().setInForeground(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.getInstance().setInForeground(true);
	}
}
