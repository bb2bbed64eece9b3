/*
 * Checks TimeUtils conversions under a fixed default time zone. Each test runs with the default
 * zone set to Asia/Shanghai, UTC+8 with no daylight saving, and the saved zone is put back
 * afterwards.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimeUtilsTest {
    private TimeZone saved;

    @Before
    public void setUp() {
        // Kept so tearDown can restore it; the default zone is JVM-wide.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void tearDown() {
        // Restores it even after a test changed it again, as dateRangeAndZoneOffset does.
        TimeZone.setDefault(saved);
    }

    /** HistoryTrack asks for a local day as UTC bounds and shows the server's UTC times locally. */
    @Test
    public void localDayBoundsGoToUtcAndServerTimesComeBackLocal() {
        // Local midnight minus 8 hours falls on the previous UTC day: 00:00 on 03/05 becomes 16:00
        // on 03/04.
        assertEquals("2024/03/04 16:00:00", TimeUtils.localToUtc("2024/03/05 00:00:00"));
        assertEquals("2024/03/05 15:59:59", TimeUtils.localToUtc("2024/03/05 23:59:59"));
        // 23:30 UTC plus 8 hours crosses into the next local day, 07:30 on 03/05.
        assertEquals("2024/03/05 07:30:00", TimeUtils.utcToLocal("2024/03/04 23:30:00"));
        assertEquals("07:30:00", TimeUtils.utcToLocal("2024/03/04 23:30:00").split(" ")[1]);
        // Same conversion, but the result uses '-' as the date separator.
        assertEquals("2024-03-05 07:30:00", TimeUtils.formatTime("2024/03/04 23:30:00"));
    }

    /** Gaps over 10 minutes between track points are stops, also across midnight. */
    @Test
    public void differenceInMinutes() {
        // 10:11 minus 10:00 is 660000 ms, and 660000 / 60000 = 11.
        assertEquals(11, TimeUtils.diffMillis("2024/03/05 10:11:00", "2024/03/05 10:00:00") / 60000);
        // 23:50 to 00:05 the next day is 15 minutes, so the day change is taken into account.
        assertEquals(15, TimeUtils.diffMillis("2024/03/06 00:05:00", "2024/03/05 23:50:00") / 60000);
    }

    /** Report's range check and its GMT parameter. */
    @Test
    public void dateRangeAndZoneOffset() {
        // Unpadded months and days are accepted. An equal start and end is valid, and an end
        // before the start is not.
        assertTrue(TimeUtils.isValidDateRange("2024/3/9", "2024/3/10"));
        assertTrue(TimeUtils.isValidDateRange("2024/03/10", "2024/03/10"));
        assertFalse(TimeUtils.isValidDateRange("2024/03/10", "2024/03/09"));
        assertEquals("GMT+08:00", TimeUtils.getTimeZoneGmt());
        // Bogota is UTC-5 all year, so the result has no daylight-saving shift.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
        assertEquals("GMT-05:00", TimeUtils.getTimeZoneGmt());
    }
}
