/*
 * Drives the report screen against the test server with a saved user login. Each date pick clicks
 * a button, takes the calendar screen it starts and answers it with a day. Search starts the
 * report list screen, which is built from that very intent so its rows are read as a real start
 * would bring them. Started intents are taken one by one in the order the clicks made them. JUnit
 * runs the inherited setup, which starts the server, before this class's own setup saves the login
 * and builds the screen.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.yw.acsh2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends StandInLogin {

    /**
     * Built fresh for each test, with device 101 in its intent's DeviceID extra.
     */
    private Report report;

    @Before
    public void open() {
        // Mode 2 is the user login, and only the login is saved here, with no auto login through
        // Loading; the screen's own requests send these credentials.
        setLogin(2, "demo", "demo2025");
        report = Robolectric.buildActivity(Report.class, new Intent().putExtra("DeviceID", 101)).setup().get();
    }

    /**
     * Picks a day by answering the calendar started by the button with RESULT_OK and the day in a
     * Date extra, so the screen takes it as a real pick.
     */
    private void pick(int button, String date) {
        report.findViewById(button).performClick();
        Intent calendar = shadowOf(report).getNextStartedActivity();
        // The calendar must be started with a limit extra of -2; the default of 0 makes a missing
        // extra fail here.
        assertEquals(-2, calendar.getIntExtra("limit", 0));
        shadowOf(report).receiveResult(calendar, Activity.RESULT_OK, new Intent().putExtra("Date", date));
    }

    /**
     * Presses search, waits for the answer to start the next screen, then builds that list screen
     * from the started intent.
     */
    private ListView search() throws InterruptedException {
        report.findViewById(R.id.btn_search).performClick();
        // The request is answered off the main thread, so the main looper runs until an activity
        // is started; peek leaves that intent for the get below.
        await(() -> shadowOf(report).peekNextStartedActivity() != null);
        Intent shown = shadowOf(report).getNextStartedActivity();
        ReportView view = Robolectric.buildActivity(ReportView.class, shown).setup().get();
        ListView list = view.findViewById(R.id.listView);
        // Gives the list a size of 480 by 4000 before its rows are built through the adapter.
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Mileage: one row a day with the distance the server computed; parking: one row a stop. */
    @Test
    public void mileageRowsPerDayAndParkingRowsPerStop() throws Exception {
        pick(R.id.btn_start, "2025/05/12");
        pick(R.id.btn_end, "2025/05/14");
        ListView mileage = search();
        // The picked span counts three days with both ends included, so there are three mileage
        // rows.
        assertEquals(3, mileage.getAdapter().getCount());
        assertEquals("2025-05-12", text(mileage, 0, R.id.tv_time));
        assertEquals("2025-05-14", text(mileage, 2, R.id.tv_time));
        // The first day's distance comes from the server's sample data and is shown with two
        // decimals and a km unit.
        assertEquals("38.96 km", text(mileage, 0, R.id.tv_mileage));
        assertEquals("4", text(mileage, 0, R.id.tv_stop_count));

        // Switches to the parking report; the days picked above stay for the second search.
        report.findViewById(R.id.rl_parking).performClick();
        ListView parking = search();
        assertEquals(9, parking.getAdapter().getCount());
        // Parking rows are one per stop, so row 3 is the fourth stop; its start keeps seconds and
        // its length is shown in hours and minutes.
        assertEquals("2025/05/12 08:55:00", text(parking, 3, R.id.tv_startTime));
        assertEquals("15h10min", text(parking, 3, R.id.tv_parkingTime));
    }

    /**
     * An end before the start asks for no report; a span without positions says there is no history; a
     * reply without its reports shows no rows.
     */
    @Test
    public void reversedSpanIsRefusedAndEmptySpanIsTold() throws Exception {
        pick(R.id.btn_start, "2025/05/13");
        pick(R.id.btn_end, "2025/05/12");
        // The refusal comes before any request, so the toast is there without waiting.
        report.findViewById(R.id.btn_search).performClick();
        assertEquals(report.getString(R.string.select_right_time), ShadowToast.getTextOfLatestToast());

        // The end is picked before the start here, which is accepted because the span is only
        // checked when search is pressed.
        pick(R.id.btn_end, "2025/06/13");
        pick(R.id.btn_start, "2025/06/12");
        report.findViewById(R.id.btn_search).performClick();
        // The empty answer arrives from another thread, so the looper runs until the no-history
        // toast appears.
        await(() -> report.getString(R.string.NoHistoryData).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(report).getNextStartedActivity());

        // A reply with a Code but no reports field must give an empty list rather than fail.
        ReportView view = Robolectric.buildActivity(ReportView.class, new Intent().putExtra("reports", "{\"Code\":1}")).setup().get();
        ListView list = view.findViewById(R.id.listView);
        list.layout(0, 0, 480, 4000);
        assertEquals(0, list.getAdapter().getCount());
    }
}
