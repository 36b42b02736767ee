package net.cyronor.android.g3watchdog.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import net.cyronor.android.g3watchdog.FakeNetStatsService;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater;
import net.cyronor.android.g3watchdog.counters.PeriodCounters;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;
import net.cyronor.android.g3watchdog.service.NetMonitorService.ConnectionState;
import net.cyronor.android.g3watchdog.service.NetMonitorService.NetEventType;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // On sdk 21+ the default is to read the mobile interface files, which this host lacks
        SettingsManager.getInstance(app);
        SettingsManager.setUseOldCountingInterface(false);
        kernel(0, 0);
    }

    @After
    public void tearDown() {
        FakeNetStatsService.unpublish();
    }

    @Test
    public void mobileBytesReachEveryPeriodAndOutliveTheMonitor() throws Exception {
        NetworkMonitor monitor = startMonitor();
        kernel(3000, 400);
        NetworkMonitor.TrafficUpdate update = refresh(monitor, ConnectionState.CONNECTED_LOCAL);

        assertEquals(3000, update.rxQuota);
        assertEquals(400, update.txQuota);
        assertCounters(monitor.mobileCounters, 3000, 400);
        assertCounters(monitor.roamingCounters, 0, 0);

        // The service restarts: the new monitor reads the stored counters and last kernel values
        TestSupport.resetSingletons();
        monitor = startMonitor();
        assertCounters(monitor.mobileCounters, 3000, 400);
        kernel(3500, 450);
        refresh(monitor, ConnectionState.CONNECTED_LOCAL);
        assertCounters(monitor.mobileCounters, 3500, 450);
    }

    @Test
    public void bytesWhileRoamingGoToTheRoamingCountersUnlessCountedAsMobile() {
        NetworkMonitor monitor = startMonitor();
        kernel(2000, 300);
        refresh(monitor, ConnectionState.CONNECTED_ROAMING);
        assertCounters(monitor.roamingCounters, 2000, 300);
        assertCounters(monitor.mobileCounters, 0, 0);

        SettingsManager.setBoolean("countRoamingAsMobile", true);
        kernel(2500, 350);
        refresh(monitor, ConnectionState.CONNECTED_ROAMING);
        assertCounters(monitor.roamingCounters, 2000, 300);
        assertCounters(monitor.mobileCounters, 500, 50);
    }

    @Test
    public void kernelCountersRestartingAtZeroNeverCountNegativeBytes() throws Exception {
        NetworkMonitor monitor = startMonitor();
        kernel(3000, 400);
        refresh(monitor, ConnectionState.CONNECTED_LOCAL);

        // Counters fell back: counted again from zero
        kernel(500, 50);
        refresh(monitor, ConnectionState.CONNECTED_LOCAL);
        assertCounters(monitor.mobileCounters, 3500, 450);

        // After a reboot the boot receiver makes the next monitor count all bytes since boot,
        // even where the new kernel counter already passed the last value read before
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.resetSingletons();
        kernel(4000, 600);
        monitor = startMonitor();
        refresh(monitor, ConnectionState.CONNECTED_LOCAL);
        assertCounters(monitor.mobileCounters, 7500, 1050);
    }

    @Test
    public void perAppUsageGrowsForAnAppOfTheRegistry() {
        // From sdk 24 per-app bytes come from NetworkStatsManager only: TrafficStatsSource is off,
        // /proc/uid_stat is absent and qtaguid is not registered
        FakeNetStatsService.publish();
        TestSupport.install("com.example.browser", 10123, Manifest.permission.INTERNET);
        FakeNetStatsService.bytesByUid.put(10123, new long[] {5000, 700});

        NetworkMonitor monitor = startMonitor();
        refresh(monitor, ConnectionState.CONNECTED_LOCAL);
        // An app that only receives is counted too
        FakeNetStatsService.bytesByUid.put(10123, new long[] {8000, 700});
        refresh(monitor, ConnectionState.CONNECTED_LOCAL);

        long[] day = StdAppUsageUpdater.getInstance().getAppByUid(10123).getPeriodValues(Period.DAY, NetworkType.LOCAL);
        assertArrayEquals(new long[] {3000, 0}, day);
    }

    @Test
    public void planCountersOutliveAnUpgradeFromOldKeysAndAUserSetting() throws Exception {
        // Counters stored by versions before 0.2, with the plan under "rxTotal"/"txTotal"
        app.getSharedPreferences("TRAFFIC_COUNTERS", Context.MODE_PRIVATE).edit()
                .putLong("rxTotal", 7000).putLong("txTotal", 800)
                .putLong("rxLast", 3000).putLong("txLast", 400).commit();
        kernel(3000, 400);
        startMonitor();
        TestSupport.resetSingletons();
        NetworkMonitor monitor = startMonitor();
        kernel(3100, 410);
        refresh(monitor, ConnectionState.CONNECTED_LOCAL);
        assertArrayEquals(new long[] {7100, 810, 100, 10, 100, 10, 100, 10}, monitor.mobileCounters.getValues());

        // Plan counters set by the user (ACTION_SET_MOBILE_PLAN_CTRS) keep the date their counting started
        monitor.setMobilePlanCounters(9000, 900, 1234567890000L);
        kernel(3200, 420);
        NetworkMonitor.TrafficUpdate update = refresh(monitor, ConnectionState.CONNECTED_LOCAL);
        assertEquals(9100, update.rxQuota);
        assertEquals(910, update.txQuota);
        assertEquals(1234567890000L, update.startCountingDateMs);
        TestSupport.resetSingletons();
        assertEquals(1234567890000L, startMonitor().startCountingDateMs);
    }

    /**
     * Creates the monitor and the per-app recorder as the service does, then lets the monitor
     * re-check its counting method as after a connectivity change: TrafficStats was probed when
     * the class was loaded, maybe by an earlier test while ShadowTrafficStats said UNSUPPORTED.
     */
    private NetworkMonitor startMonitor() {
        NetworkMonitor monitor = NetworkMonitor.createInstance(app, Calendar::getInstance, SettingsManager.getInstance(app));
        StdAppUsageUpdater.getOrCreate(app);
        NetworkMonitor.reinitialize();
        return monitor;
    }

    /** The service's periodic refresh, which passes its current connection state twice. */
    private static NetworkMonitor.TrafficUpdate refresh(NetworkMonitor monitor, ConnectionState state) {
        return monitor.updateTraffic(NetEventType.REFRESH, state, state);
    }

    private static void kernel(int rx, int tx) {
        ShadowTrafficStats.setMobileRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(tx);
    }

    private static void assertCounters(PeriodCounters counters, long rx, long tx) {
        assertArrayEquals(new long[] {rx, tx, rx, tx, rx, tx, rx, tx}, counters.getValues());
    }
}
