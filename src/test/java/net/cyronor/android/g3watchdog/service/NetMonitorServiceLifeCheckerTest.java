/*
 * Checks the service life checker: startChecking schedules a repeating RTC alarm every 15 minutes,
 * firing it starts NetMonitorService with the checkConnectivity extra set to true, and
 * stopChecking removes the alarm.
 */
package net.cyronor.android.g3watchdog.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NetMonitorServiceLifeCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmRestartsServiceUntilStopped() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NetMonitorServiceLifeChecker.startChecking(app);
        ShadowAlarmManager.ScheduledAlarm check = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, check.getType());
        // 15 * 60 * 1000 = 900000 ms, one check each quarter hour.
        assertEquals(15 * 60 * 1000L, check.getIntervalMs());

        // Firing the alarm sends its pending intent; the looper must run before the service start
        // is recorded.
        alarms.fireAlarm(check);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetMonitorService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("checkConnectivity", false));

        NetMonitorServiceLifeChecker.stopChecking(app);
        // After stopChecking no alarm is left scheduled, so the service is no longer restarted.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
