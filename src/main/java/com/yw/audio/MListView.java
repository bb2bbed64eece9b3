package com.yw.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.acsh2.R;

/**
 * ListView with a pull-down header: pulling the top of the list down past the header's height and
 * letting go calls OnRefreshListener.onRefresh; the header stays until onRefreshComplete.
 */
public class MListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private TextView header;
	private int headerHeight;
	private int state = DONE;
	private float startY = -1;
	private OnRefreshListener listener;

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText(R.string.header_hint_normal);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		state = DONE;
		header.setText(R.string.header_hint_normal);
		setHeaderHeight(0);
	}

	private void setHeaderHeight(int height) {
		header.getLayoutParams().height = height;
		header.requestLayout();
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == REFRESHING)
				break;
			if (startY < 0 && atTop())
				startY = ev.getY();
			if (startY >= 0) {
				// Half the finger's travel, so the header follows the pull with some resistance.
				int height = (int) ((ev.getY() - startY) / 2);
				if (height > 0) {
					state = height >= headerHeight ? RELEASE : PULL;
					header.setText(state == RELEASE ? R.string.header_hint_ready : R.string.header_hint_normal);
					setHeaderHeight(height);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE) {
				state = REFRESHING;
				header.setText(R.string.header_hint_loading);
				setHeaderHeight(headerHeight);
				if (listener != null)
					listener.onRefresh();
			} else if (state == PULL) {
				state = DONE;
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
