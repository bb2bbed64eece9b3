/*
 * Tests the load-more footer of the pull list widget, whose first child is the inner ListView.
 * Each test starts from a two-row adapter with load-more on and a listener that counts onLoadMore
 * calls. The count shows how many loads each click or pull started.
 */
package com.yw.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.acsh2.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LJListViewTest {
    private LJListView list;
    /**
     * An array so the anonymous listener can add to it; JUnit makes a new instance for each test,
     * so it starts at 0.
     */
    private final int[] loads = {0};

    /** A list of two rows with load-more on, counting its load-more requests. */
    @Before
    public void makeList() {
        Application context = RuntimeEnvironment.getApplication();
        list = new LJListView(context);
        list.setXListViewListener(new LJListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loads[0]++;
            }

            @Override
            public void onRefresh() {
            }
        });
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        list.setLoadMoreEnabled(true, "");
    }

    @Test
    public void footerLoadsMoreOnClickUntilLoadMoreIsDisabled() {
        // The footer is the last adapter position, after the two rows.
        ListView listView = (ListView) list.getChildAt(0);
        View footer = listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView);
        TextView hint = footer.findViewById(R.id.xlistview_footer_hint_textview);
        View progress = footer.findViewById(R.id.xlistview_footer_progressbar);

        // A click starts one load: the progress bar shows and the hint hides.
        footer.performClick();
        assertEquals(1, loads[0]);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, hint.getVisibility());

        // Stopping the load hides the progress bar again and restores the hint's default text.
        list.stopLoadMore();
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals("Load more", hint.getText().toString());

        // With load-more off, the hint takes the given text and a click starts no load, so the
        // count stays 1.
        list.setLoadMoreEnabled(false, "No more");
        footer.performClick();
        assertEquals(1, loads[0]);
        assertEquals("No more", hint.getText().toString());
    }

    @Test
    public void pullingTheFooterUpAgainWhileLoadingDoesNotLoadTwice() {
        // Measured and laid out at 480 by 800 so the touch moves act on a sized list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ListView listView = (ListView) list.getChildAt(0);

        // Two pulls up, each dragging 200 pixels from y 500 to 300; stopLoadMore is never called,
        // so the second comes while the first load is still running.
        for (int pull = 0; pull < 2; pull++) {
            long now = SystemClock.uptimeMillis();
            listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
            listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 300, 0));
            listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
        }
        // Only the first pull started a load.
        assertEquals(1, loads[0]);
    }
}
