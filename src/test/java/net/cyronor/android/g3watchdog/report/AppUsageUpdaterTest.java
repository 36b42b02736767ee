package net.cyronor.android.g3watchdog.report;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Calendar;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class AppUsageUpdaterTest {

    private static final int UID = 10123;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Today's bytes of UID as the fake NetworkStats service reports them: {rx, tx}. */
    private final long[] uidToday = {0, 0};

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.radio";
        pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.uid = UID;
        shadowOf(app.getPackageManager()).installPackage(pi);

        // Robolectric publishes no "netstats" service: answer the per-uid day summary
        final INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {INetworkStatsSession.class},
                (proxy, method, args) -> method.getName().equals("getSummaryForAllUid")
                        ? new NetworkStats(0, 1).insertEntry(null, UID, 0, 0,
                                uidToday[0], 1, uidToday[1], 1, 0)
                        : null);
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {INetworkStatsService.class},
                (proxy, method, args) -> method.getName().equals("openSessionForUsageStats")
                        ? session : null);
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(app, service));
    }

    @Test
    public void trafficUpdateRecordsAnAppThatOnlyReceives() {
        // As NetMonitorService.onCreate does: the monitor, then the per-app recorder
        NetworkMonitor monitor = NetworkMonitor.createInstance(app, Calendar::getInstance,
                SettingsManager.getInstance(app));
        StdAppUsageUpdater recorder = StdAppUsageUpdater.getOrCreate(app);

        uidToday[0] = 2000;
        uidToday[1] = 300;
        monitor.updateTraffic(NetEventType.REFRESH, ConnectionState.CONNECTED_LOCAL,
                ConnectionState.CONNECTED_LOCAL);
        uidToday[0] = 7000;
        monitor.updateTraffic(NetEventType.REFRESH, ConnectionState.CONNECTED_LOCAL,
                ConnectionState.CONNECTED_LOCAL);

        // The first update only sets the reference; the second one brings 5000 received bytes
        assertArrayEquals(new long[] {5000, 0}, recorder.getUsage(UID, Period.DAY, NetworkType.LOCAL));
        assertArrayEquals(new long[] {5000, 0}, recorder.getUsage(UID, Period.PLAN, NetworkType.LOCAL));
    }

    @Test
    public void countsTheNewDayFromMidnight() throws Exception {
        NetworkMonitor monitor = NetworkMonitor.createInstance(app, Calendar::getInstance,
                SettingsManager.getInstance(app));
        StdAppUsageUpdater recorder = StdAppUsageUpdater.getOrCreate(app);
        uidToday[0] = 2000;
        monitor.updateTraffic(NetEventType.REFRESH, ConnectionState.CONNECTED_LOCAL,
                ConnectionState.CONNECTED_LOCAL);

        // The process has been running since yesterday, and today's totals started again at 0
        Calendar yesterday = Util.getTodayStart();
        yesterday.add(Calendar.DATE, -1);
        Field lastDay = TimeChangeDetectorImpl.class.getDeclaredField("lastDay");
        lastDay.setAccessible(true);
        lastDay.set(TimeChangeDetectorImpl.getInstance(app), yesterday);
        uidToday[0] = 800;
        monitor.updateTraffic(NetEventType.REFRESH, ConnectionState.CONNECTED_LOCAL,
                ConnectionState.CONNECTED_LOCAL);

        assertArrayEquals(new long[] {800, 0}, recorder.getUsage(UID, Period.PLAN, NetworkType.LOCAL));
    }
}
