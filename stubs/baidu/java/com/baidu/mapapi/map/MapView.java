// Stand-in for the Baidu map SDK's MapView: a view holding a BaiduMap. It draws the map type as a
// plain background, the overlays, the compass mark and zoom buttons, and no map tiles. One finger
// drags the camera or taps markers; two-finger touches go to the SDK's TwoFingerGestureDetector,
// whose two-finger tap zooms out one level. It reports itself loaded once attached to a window.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.gesture.TwoFingerGestureDetector;

public class MapView extends FrameLayout implements TwoFingerGestureDetector.GestureCallback {
    private final BaiduMap map;
    private final TwoFingerGestureDetector twoFingerDetector;
    private final LinearLayout zoomControls;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging, multiTouch;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        map = new BaiduMap(this);
        twoFingerDetector = new TwoFingerGestureDetector(this, new MapController(this));
        zoomControls = new LinearLayout(context);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(zoomButton("+", 1));
        zoomControls.addView(zoomButton("-", -1));
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM));
    }

    private Button zoomButton(String text, final int step) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(step);
            }
        });
        return button;
    }

    private void zoomBy(float step) {
        MapStatus status = map.getMapStatus();
        map.setMapStatus(new MapStatus(status.target, status.zoom + step));
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControls.setVisibility(show ? VISIBLE : GONE);
    }

    void showInfoView(View view) {
        if (view.getParent() != null) {
            ((android.view.ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                map.loaded();
            }
        });
    }

    @Override
    public boolean onGesture(TwoFingerGestureDetector detector) {
        zoomBy(-1);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean gestures = map.getUiSettings().gesturesEnabled;
        if (gestures) {
            twoFingerDetector.onTouchEvent(event);
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = x;
            downY = lastY = y;
            dragging = multiTouch = false;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            multiTouch = true;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!multiTouch && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                dragging = true;
            }
            if (gestures && dragging && !multiTouch) {
                Point centre = new Point((int) (getWidth() / 2 - (x - lastX)), (int) (getHeight() / 2 - (y - lastY)));
                // Each MOVE recentres the camera by the finger's move since the last event, and
                // nothing moves after the finger lifts; the Baidu SDK's map keeps sliding after a
                // fling.
                map.setMapStatus(new MapStatus(map.getProjection().fromScreenLocation(centre), map.getMapStatus().zoom));
            }
            lastX = x;
            lastY = y;
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging && !multiTouch) {
                map.tap(x, y);
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.infoWindow;
        if (window != null) {
            Point p = map.getProjection().toScreenLocation(window.position);
            int w = window.view.getMeasuredWidth(), h = window.view.getMeasuredHeight();
            int l = p.x - w / 2, t = p.y + window.yOffset - h;
            window.view.layout(l, t, l + w, t + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.mapType == BaiduMap.MAP_TYPE_SATELLITE ? Color.rgb(46, 64, 46) : Color.rgb(238, 236, 228));
        Projection projection = map.getProjection();
        for (Overlay overlay : map.overlays) {
            overlay.draw(canvas, projection, paint);
        }
        if (map.getUiSettings().compassEnabled) {
            paint.setColor(Color.RED);
            paint.setTextSize(32);
            canvas.drawText("N", 16, 40, paint);
        }
    }
}
