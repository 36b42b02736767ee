/*
 * Checks that Util.isSameDay splits days at midnight of the default time zone.
 */
package net.cyronor.android.g3watchdog.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class UtilTest {

    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void sameDayFollowsLocalMidnight() {
        // In GMT+2, 01:00 local is 23:00 of the previous day in UTC, so a UTC-based comparison
        // would put morning and evening on different days; restoreZone resets the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Calendar morning = Calendar.getInstance();
        morning.set(2024, Calendar.MARCH, 10, 1, 0, 0);
        Calendar evening = (Calendar) morning.clone();
        evening.set(Calendar.HOUR_OF_DAY, 23);
        Calendar nextDay = (Calendar) morning.clone();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);

        assertTrue(Util.isSameDay(morning, evening));
        assertFalse(Util.isSameDay(evening, nextDay));
    }
}
