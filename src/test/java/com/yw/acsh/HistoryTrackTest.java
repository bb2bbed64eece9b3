/*
 * Plays back a device's position history in HistoryTrack for the demo user. open builds the screen
 * for device 101 and waits for its first toast, which ends the load of today. Days are chosen
 * through CalendarView's result or the previous and next buttons. A day with positions shows the
 * play bar, and playing steps the progress bar one point at a time.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.yw.acsh2.R;
import com.yw.maputils.YWMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.common.TimeUtils;

public class HistoryTrackTest extends StandInLogin {

    @Before
    public void loginAsDemo() {
        // Every test here runs under login mode 2 as the demo user.
        setLogin(2, "demo", "demo2025");
    }

    private static HistoryTrack open() throws InterruptedException {
        HistoryTrack activity = Robolectric.buildActivity(HistoryTrack.class,
                new Intent().putExtra("DeviceID", 101)).setup().get();
        // The screen loads today on start; its toast marks that this load has ended, so later
        // steps don't overlap it.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    /** A day picked in the calendar loads; the map starts on its first point and play steps to its last, in order. */
    @Test
    public void pickedDayIsDrawnAndPlayedPointByPoint() throws Exception {
        final HistoryTrack activity = open();
        activity.findViewById(R.id.btn_date).performClick();
        // btn_date starts CalendarView, and its reply is delivered by hand with a Date in the
        // yyyy/MM/dd form the calendar returns.
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarView.class.getName(), calendar.getComponent().getClassName());
        shadowOf(activity).receiveResult(calendar, Activity.RESULT_OK, new Intent().putExtra("Date", "2025/05/13"));
        final SeekBar progress = activity.findViewById(R.id.sb_progress);
        final View bottom = (View) activity.findViewById(R.id.cb_play_stop).getParent(); // the info window has an ll_bottom too
        await(() -> bottom.getVisibility() == View.VISIBLE);

        assertEquals("2025/05/13", ((Button) activity.findViewById(R.id.btn_date)).getText().toString());
        assertEquals(23, progress.getMax()); // 24 positions that day
        YWMap map = (YWMap) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The map starts centred on the first point's latitude, and the info text shows that
        // point's time.
        assertEquals(22.5431, map.getCenterLatitude(), 1e-6);
        assertTrue(text(activity, R.id.tv_content).contains("00:00:00"));

        ((SeekBar) activity.findViewById(R.id.sb_speed)).setProgress(100);
        final CheckBox play = activity.findViewById(R.id.cb_play_stop);
        // With the speed bar at 100, checking the box starts playback.
        play.setChecked(true);
        List<String> seen = new ArrayList<String>();
        // Each step must land exactly on the next index, so no point is skipped; seen collects the
        // info text for points 1 to 23.
        for (int step = 1; step <= progress.getMax(); step++) {
            final int target = step;
            await(() -> progress.getProgress() >= target);
            assertEquals(step, progress.getProgress());
            seen.add(text(activity, R.id.tv_content));
        }
        // Index 0 of seen is point 1, and index 22 is point 23, the last.
        assertTrue(seen.get(0).contains("00:05:00"));
        assertTrue(seen.get(22).contains("08:55:00"));
        await(() -> !play.isChecked()); // playing stops at the last point
    }

    /** Today has no positions, and the next-day button does not go past today. */
    @Test
    public void emptyDayIsToldAndNextDayStopsAtToday() throws Exception {
        HistoryTrack activity = open();
        // Today has no positions, so opening tells no_data, and the date button shows today with
        // the today_kh suffix.
        assertEquals(activity.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        Button date = activity.findViewById(R.id.btn_date);
        String today = TimeUtils.today() + activity.getString(R.string.today_kh);
        assertEquals(today, date.getText().toString());

        // Next from today is ignored; back and then forward twice comes back to today and never
        // passes it.
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(today, date.getText().toString());
        activity.findViewById(R.id.btn_last).performClick();
        assertEquals(TimeUtils.getOffsetDateString("", -1), date.getText().toString());
        activity.findViewById(R.id.btn_next).performClick();
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(today, date.getText().toString());
        // With no track loaded, the play bar stays hidden.
        assertFalse(((View) activity.findViewById(R.id.cb_play_stop).getParent()).isShown());
    }

    /** A loaded day followed by a picked day without positions hides the seek bar of the old track. */
    @Test
    public void pickedEmptyDayHidesTheOldTracksSeekBar() throws Exception {
        HistoryTrack activity = open();
        View bottom = (View) activity.findViewById(R.id.cb_play_stop).getParent();
        for (String day : new String[] {"2025/05/13", "2025/06/13"}) {
            // Toasts are cleared before each pick, so the empty day's check needs that pick's own
            // toast and not one left from before.
            ShadowToast.reset();
            activity.findViewById(R.id.btn_date).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("Date", day));
            // The day with positions is loaded once the bar shows, and the empty day once its
            // toast appears.
            await(() -> day.endsWith("05/13") ? bottom.isShown() : ShadowToast.getTextOfLatestToast() != null);
        }
        assertEquals(activity.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        // The empty day must hide the bar left over from the track before it.
        assertFalse(bottom.isShown());
    }
}
