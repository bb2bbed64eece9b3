/*
 * Detects a two-finger tap from raw touch events. onTouchEvent records when the first finger
 * lands, recordTwoFingers stores both positions when a second lands, and a finger lift runs
 * handleTwoFingerUp and then reset. A tap fires only if both points moved under 20 px and less
 * than 200 ms passed since the first touch. Map event listeners get the tap first and can consume
 * it; otherwise the GestureCallback is called.
 */
package com.baidu.platform.comapi.map.gesture;

import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapsdkplatform.comapi.map.InnerMapStatus;
import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapEventListener;

import java.util.List;

public class TwoFingerGestureDetector
{
  private MapController mapController;
  private GestureCallback callback;
  /**
   * This is 0 after reset, which makes the 200 ms check fail until the next ACTION_DOWN.
   */
  private long downTime = 0L;
  private boolean twoFingerDown = false;
  private GestureGeometry.Segment lastPointers;

  public TwoFingerGestureDetector(GestureCallback callback, MapController mapController)
  {
    this.callback = callback;
    this.mapController = mapController;
  }

  // Reports a short two-finger tap in which neither finger moved noticeably.
  private void handleTwoFingerUp(MotionEvent event)
  {
    if ((event.getPointerCount() == 2) && (this.lastPointers != null))
    {
      GestureGeometry.Segment current = GestureGeometry.Segment.fromEvent(event);
      GestureGeometry.Segment firstMove = new GestureGeometry.Segment(this.lastPointers.start, current.start);
      GestureGeometry.Segment secondMove = new GestureGeometry.Segment(this.lastPointers.end, current.end);
      boolean notMoved = (Math.abs(firstMove.length()) < 20.0D) && (Math.abs(secondMove.length()) < 20.0D);
      boolean quick = System.currentTimeMillis() - this.downTime < 200L;
      if (this.mapController != null)
      {
        // getRawX and getRawY give screen coordinates of pointer 0 only, so pointer 1's screen
        // point is pointer 0's plus the in-view offset. For example, raw (100, 300) with local
        // points (40, 60) and (140, 110) gives (200, 350).
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY();
        Point firstPoint = new Point((int)event.getRawX(), (int)event.getRawY());
        Point secondPoint = new Point((int)(event.getRawX() + dx), (int)(event.getRawY() + dy));
        this.mapController.getMapView();
        if (notMoved && quick && this.twoFingerDown)
        {
          List<MapEventListener> listeners = this.mapController.getListeners();
          InnerMapStatus status = this.mapController.getMapStatusInner();
          if (listeners != null)
          {
            for (int k = 0; k < listeners.size(); k++)
            {
              MapEventListener listener = listeners.get(k);
              // The first listener returning true consumes the tap, and the callback is skipped.
              if ((listener != null) && (listener.onTwoFingerTap(firstPoint, secondPoint, status)))
                return;
            }
          }
          this.callback.onGesture(this);
        }
      }
    }
  }

  private void recordTwoFingers(MotionEvent event)
  {
    if (event.getPointerCount() != 2)
      return;
    this.lastPointers = GestureGeometry.Segment.fromEvent(event);
    this.twoFingerDown = true;
  }

  public void onTouchEvent(MotionEvent event)
  {
    // getAction() keeps the pointer index bits, so each case pair matches the change at pointer
    // index 0 or 1. Pointer index 2 or higher falls to default.
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      this.downTime = System.currentTimeMillis();
      break;
    case MotionEvent.ACTION_POINTER_DOWN:
    case MotionEvent.ACTION_POINTER_2_DOWN:
      recordTwoFingers(event);
      break;
    case MotionEvent.ACTION_POINTER_UP:
    case MotionEvent.ACTION_POINTER_2_UP:
      handleTwoFingerUp(event);
      reset();
      break;
    default:
      break;
    }
  }

  private void reset()
  {
    this.twoFingerDown = false;
    this.lastPointers = null;
    this.downTime = 0L;
  }

  public interface GestureCallback
  {
    boolean onGesture(TwoFingerGestureDetector detector);
  }
}
