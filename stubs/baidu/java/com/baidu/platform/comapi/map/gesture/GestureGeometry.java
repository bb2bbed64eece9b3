// Stand-in for the Baidu map SDK's GestureGeometry: the segment between two touch points, read from
// the first two pointers of a touch event.
package com.baidu.platform.comapi.map.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

public class GestureGeometry {

    public static class Segment {
        public final PointF start;
        public final PointF end;

        public Segment(PointF start, PointF end) {
            this.start = start;
            this.end = end;
        }

        public static Segment fromEvent(MotionEvent event) {
            return new Segment(new PointF(event.getX(0), event.getY(0)),
                    new PointF(event.getX(1), event.getY(1)));
        }

        public double length() {
            return Math.hypot(end.x - start.x, end.y - start.y);
        }
    }
}
