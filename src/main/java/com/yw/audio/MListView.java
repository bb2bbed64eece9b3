/*
 * onTouchEvent runs a small state machine over DONE, PULL, RELEASE and REFRESHING, and startY
 * holds where a pull began, or -1 when none is under way. Only moves made while the list sits at
 * its very top grow the header; other touches go to ListView unchanged.
 */
package com.yw.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.yw.views.LJListViewHeader;

/**
 * ListView with the pull-down header of LJListView: pulling the top of the list down past the header's height and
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

	private LJListViewHeader header;
	private int headerHeight;
	private int state = DONE;
	private float startY = -1;
	private OnRefreshListener listener;

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 48 dp in pixels, e.g. 96 at density 2.
		headerHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
		header = new LJListViewHeader(context);
		// Added with no data and not selectable, so it sits at adapter position 0.
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		state = DONE;
		header.setState(LJListViewHeader.STATE_NORMAL);
		header.setVisiableHeight(0);
	}

	private boolean atTop() {
		// At the top when position 0 is the first one shown and its top edge has not scrolled
		// above the list.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press away from the top leaves startY at -1.
			startY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// While refreshing, moves go straight to ListView and the header keeps its loading
			// height.
			if (state == REFRESHING)
				break;
			// A pull can also begin mid-gesture, once a scroll brings the list to its top.
			if (startY < 0 && atTop())
				startY = ev.getY();
			if (startY >= 0) {
				// Half the finger's travel, so the header follows the pull with some resistance.
				int height = (int) ((ev.getY() - startY) / 2);
				if (height > 0) {
					// With headerHeight 96, a 100 px drag gives 50 and PULL; a 200 px drag gives
					// 100 and RELEASE.
					state = height >= headerHeight ? RELEASE : PULL;
					header.setState(state == RELEASE ? LJListViewHeader.STATE_READY : LJListViewHeader.STATE_NORMAL);
					header.setVisiableHeight(height);
					// Consuming the move stops the list from scrolling while the header grows.
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			// A release past the threshold holds the header at full height in its loading state
			// until onRefreshComplete.
			if (state == RELEASE) {
				state = REFRESHING;
				header.setState(LJListViewHeader.STATE_LOADING);
				header.setVisiableHeight(headerHeight);
				if (listener != null)
					listener.onRefresh();
			} else if (state == PULL) {
				state = DONE;
				header.setVisiableHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
