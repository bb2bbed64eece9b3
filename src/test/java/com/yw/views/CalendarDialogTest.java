/*
 * Tests the calendar dialog's span limit through its confirm button, in a bare FragmentActivity.
 * With nothing picked, the dialog starts on the last three days, from three days back to today. So
 * a maximum of exactly three days refuses it, and a maximum of four lets it through to the
 * listener.
 */
package com.yw.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.yw.acsh2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.common.TimeUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarDialogTest {

    /** The first opening selects the last three days; a span of the maximum or more stays open with a warning. */
    @Test
    public void rangeOfMaximumOrMoreIsRefusedAndAShorterOneIsHandedOn() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final String[] picked = {null};
        CalendarDialog dialog = new CalendarDialog();
        dialog.setOnConfirmClickListener(new CalendarDialog.ConfirmListener() {
            @Override
            public void onConfirm(String startDate, String endDate) {
                picked[0] = startDate + "-" + endDate;
            }
        });
        // 3 × 24 × 3600 × 1000 = 259,200,000 ms, the same as the preselected span, so confirm must
        // refuse it; the L makes the product a long.
        dialog.maxRangeMillis = 3 * 24 * 3600 * 1000L;
        dialog.show(activity.getSupportFragmentManager(), "calendar");
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.waring_time5), ShadowToast.getTextOfLatestToast());
        assertNull(picked[0]);
        // A refused confirm keeps the dialog open and calls no listener.
        assertTrue(dialog.showing);

        // With a four-day maximum of 345,600,000 ms, the same span passes.
        dialog.maxRangeMillis = 4 * 24 * 3600 * 1000L;
        dialog.getView().findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener's start and end are joined here with a dash, the start three days before
        // today.
        assertEquals(TimeUtils.getOffsetDateString("", -3) + "-" + TimeUtils.today(), picked[0]);
        // An accepted pick closes the dialog.
        assertFalse(dialog.showing);
    }
}
