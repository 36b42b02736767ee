/*
 * Checks that per-app usage survives a change of day: NetworkMonitor's refresh drives
 * StdAppUsageUpdater, which reads per-uid byte totals from FakeNetStatsService. The first refresh
 * reads 2000 bytes; the test then makes the day detector believe its last day was yesterday and
 * lowers the daily total to 800. The plan total must then be exactly 800: the 2000 only serves as
 * the starting reading, and after the day change 800 is counted from zero instead of giving 800 −
 * 2000 = −1200 or 2000 + 800 = 2800.
 */
package net.cyronor.android.g3watchdog.report;

import static org.junit.Assert.assertArrayEquals;

import android.Manifest;
import android.app.Application;

import java.lang.reflect.Field;
import java.util.Calendar;

import net.cyronor.android.g3watchdog.FakeNetStatsService;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.service.NetMonitorService.ConnectionState;
import net.cyronor.android.g3watchdog.service.NetMonitorService.NetEventType;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.TimeChangeDetectorImpl;
import net.cyronor.android.g3watchdog.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUsageUpdaterTest {

    /**
     * The same uid is used to install the app and to key its byte totals in the fake service.
     */
    private static final int UID = 10123;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the install, so the new updater sees this app. The fake
        // stats service is removed again in tearDown.
        TestSupport.resetSingletons();
        TestSupport.install("com.example.radio", UID, Manifest.permission.INTERNET);
        FakeNetStatsService.publish();
    }

    @After
    public void tearDown() {
        FakeNetStatsService.unpublish();
    }

    @Test
    public void countsTheNewDayFromMidnight() throws Exception {
        // Created the same way the service creates it, with the real calendar and settings.
        NetworkMonitor monitor = NetworkMonitor.createInstance(app, Calendar::getInstance,
                SettingsManager.getInstance(app));
        StdAppUsageUpdater recorder = StdAppUsageUpdater.getOrCreate(app);
        // The array holds rx then tx: 2000 received and nothing sent.
        FakeNetStatsService.bytesByUid.put(UID, new long[] {2000, 0});
        monitor.updateTraffic(NetEventType.REFRESH, ConnectionState.CONNECTED_LOCAL,
                ConnectionState.CONNECTED_LOCAL);

        // The process has been running since yesterday, and today's totals started again at 0
        Calendar yesterday = Util.getTodayStart();
        yesterday.add(Calendar.DATE, -1);
        // Sets the private field by reflection; renaming lastDay makes getDeclaredField throw
        // NoSuchFieldException.
        Field lastDay = TimeChangeDetectorImpl.class.getDeclaredField("lastDay");
        lastDay.setAccessible(true);
        lastDay.set(TimeChangeDetectorImpl.getInstance(app), yesterday);
        // Today's total falls below the last reading, as it does once the daily totals start again
        // at 0.
        FakeNetStatsService.bytesByUid.put(UID, new long[] {800, 0});
        monitor.updateTraffic(NetEventType.REFRESH, ConnectionState.CONNECTED_LOCAL,
                ConnectionState.CONNECTED_LOCAL);

        // Only the bytes after midnight count: 800 received, 0 sent.
        assertArrayEquals(new long[] {800, 0}, recorder.getUsage(UID, Period.PLAN, NetworkType.LOCAL));
    }
}
