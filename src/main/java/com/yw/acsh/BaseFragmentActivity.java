/*
 * Gives FragmentActivity screens the same behaviour as BaseActivity: registration with App between
 * onCreate and onDestroy, a foreground flag set on resume and cleared on pause, and hiding the
 * keyboard when an ACTION_DOWN falls outside the focused EditText.
 */
package com.yw.acsh;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

/**
 * FragmentActivity基类
 */
public class BaseFragmentActivity extends FragmentActivity {

	public void finishWithAnimation(int in, int out) {
		super.finish();
		overridePendingTransition(in, out);
	}

	/**
	 * Compares the event point with the view's window position plus its size. A point on any edge
	 * counts as outside, and a focused view that is not an EditText yields false.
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
		// The keyboard check runs before super, so it happens even when a child view consumes the
		// down event.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			if (isTouchOutsideEditText(view, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// Reached only with a non-null view, because the check rejects null.
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		} else {
			if (getWindow().superDispatchTouchEvent(ev)) {
				return true;
			}
			// Reached only when no view in the window consumed the event.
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
