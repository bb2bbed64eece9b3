/*
 * Sends synthetic multi-touch events to a MapView and reads the map's zoom afterwards. A
 * two-finger tap is expected to zoom out by one level, and a second finger that moves too far
 * between down and up should not change the zoom.
 */
package com.baidu.platform.comapi.map.gesture;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TwoFingerGestureDetectorTest {

    /**
     * Builds one event with a pointer at each given x and y fixed at 100. Pointer ids equal their
     * index, so id 1 is always the second finger.
     */
    private static MotionEvent event(int action, float... xs) {
        int n = xs.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // The remaining arguments are meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags, all zero.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float zoomAfterTwoFingerTouch(MapView view, float secondFingerEndX) {
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        // Pointer index 1 is shifted into the action, so this is the second finger landing at x =
        // 200.
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        // The second finger lifts at the given x, so its travel is secondFingerEndX - 200.
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, secondFingerEndX));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 100));
        // Reads the zoom after the whole gesture.
        return view.getMap().getMapStatus().zoom;
    }

    @Test
    public void twoFingerTapZoomsOutButAMovingFingerDoesNot() {
        MapView view = new MapView(RuntimeEnvironment.getApplication());
        float start = view.getMap().getMapStatus().zoom;

        // Travel of 5 px counts as a tap, so the zoom drops by one level.
        assertEquals(start - 1, zoomAfterTwoFingerTouch(view, 205), 0.001f);
        // the second finger travelled 60 px: no tap
        assertEquals(start - 1, zoomAfterTwoFingerTouch(view, 260), 0.001f);
    }
}
