/*
 * Robolectric tests that run the real NetMonitorService with faked TrafficStats and per-uid stats
 * and check the real-time traffic screen: its mobile speed graph, the graph's gestures, the
 * auto-refresh stop after leaving, and the per-app list. setUp registers a receiver that counts
 * NET_DATA_CHANGED, starts the service, makes bindService return its binder, and waits for the
 * first update. Updates arrive asynchronously, so the tests wait on that counter or on the views
 * instead of idling once. tearDown stops the screen, the refresher and the service and withdraws
 * the fake stats service.
 */
package net.cyronor.android.g3watchdog.rtt;

import static net.cyronor.android.g3watchdog.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import net.cyronor.android.g3watchdog.FakeNetStatsService;
import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.AutoRefresher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class RealTimeTrafficActivityTest {

    /**
     * Uid of the installed test app; the fake per-uid stats are keyed by it.
     */
    private static final int UID = 10123;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NetMonitorService> service;
    private ActivityController<RealTimeTrafficActivity> rtt;
    /** Number of ACTION_NET_DATA_CHANGED the service has sent. */
    private int updates;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpCounting();
        TestSupport.install("com.example.radio", UID, Manifest.permission.INTERNET);
        FakeNetStatsService.publish();
        // Registered before the service starts, so the service's first update is counted too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates++;
            }
        }, new IntentFilter("net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED"));
        service = Robolectric.buildService(NetMonitorService.class, new Intent(app, NetMonitorService.class));
        // Start flags 0 and start id 1, as for a first start.
        service.create().startCommand(0, 1);
        // The running service answers bindService with its LocalBinder, as Android does
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetMonitorService.class), service.get().onBind(null));
        // NetworkMonitor probes TrafficStats when its class loads, before the test fed any bytes
        NetworkMonitor.reinitialize();
        // Blocks until the service has sent one update, so each test starts with a running
        // monitor.
        await("first update", () -> updates > 0);
    }

    @After
    public void tearDown() {
        // rtt stays null if a test fails before openFromReport.
        if (rtt != null)
            rtt.pause().stop().destroy();
        AutoRefresher.getInstance(app).stop();   // rather than wait out its delayed stop
        service.destroy();
        FakeNetStatsService.unpublish();
    }

    /** Opens the screen as a user does: the main screen's button bTraffic. */
    private RealTimeTrafficActivity openFromReport() {
        // The traffic screen is started from the report's button so it gets the same intent a
        // user's tap would produce; the report is then paused and stopped as if the user had left
        // it.
        ActivityController<UsageReportActivity> report = Robolectric.buildActivity(UsageReportActivity.class).setup();
        report.get().findViewById(R.id.bTraffic).performClick();
        Intent next = shadowOf(report.get()).getNextStartedActivity();
        report.pause().stop();
        rtt = Robolectric.buildActivity(RealTimeTrafficActivity.class, next).setup();
        return rtt.get();
    }

    /** The samples the graph draws (its source). */
    private static SpeedSamples graphSource(RealTimeTrafficActivity activity) {
        try {
            // The graph's data source is private, so it is read by reflection; renaming the field
            // turns every use into an AssertionError.
            Field source = SpeedGraph.class.getDeclaredField("samples");
            source.setAccessible(true);
            return (SpeedSamples) source.get(activity.findViewById(R.id.mobileSpeedGraph));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean hasReceivedSample(SpeedSamples samples) {
        // The source may still be unset before the graph has received its first update.
        if (samples != null)
            for (SpeedSamples.Sample s : samples.getSamples())
                if (s.received > 0)
                    return true;
        return false;
    }

    @Test
    public void mobileGraphGetsASampleFromATrafficUpdateWhileShownAndRefreshStopsWhenLeft() throws Exception {
        RealTimeTrafficActivity activity = openFromReport();
        // New mobile byte totals after the screen opens give the next update a rise in received
        // bytes to turn into a speed sample.
        ShadowTrafficStats.setMobileRxBytes(50000);
        ShadowTrafficStats.setMobileTxBytes(6000);

        // the auto-refresher asks the service through its binder; the update reaches the graph
        await("a received speed on the mobile graph", () -> hasReceivedSample(graphSource(activity)));
        // The graph draws the monitor's own LOCAL sample buffer, the same object, not a copy.
        assertSame(NetworkMonitor.getInstance().getSpeedSamples(NetworkType.LOCAL), graphSource(activity));

        // click toggles the right-hand area, long-press resets the graph
        activity.findViewById(R.id.mobileSpeedGraph).performClick();
        assertFalse(SettingsManager.isSpeedGraphShowRightArea());
        activity.findViewById(R.id.mobileSpeedGraph).performLongClick();
        // Long-press clears the shared samples.
        assertTrue(graphSource(activity).getSamples().isEmpty());

        // leaving the screen stops the refresh after the power-off delay (1 minute)
        rtt.pause().stop();
        // Right after leaving, the refresher is still running; only after 61 seconds, past the
        // one-minute delay, has it stopped.
        assertTrue(AutoRefresher.getInstance(app).isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(AutoRefresher.getInstance(app).isRunning());
    }

    @Test
    public void appListShowsTheLastMinutesAppTrafficAndARowOpensTheAppMenu() throws Exception {
        RealTimeTrafficActivity activity = openFromReport();
        ListView list = (ListView) activity.findViewById(R.id.lvMobileAppList);
        // the first update after the app's traffic sets its reference, the next one its delta
        FakeNetStatsService.bytesByUid.put(UID, new long[] {1000, 100});
        int seen = updates;
        // Waits for two more updates, not one, so that an update taken after these uid bytes were
        // set serves as the app's reference.
        await("reference update", () -> updates > seen + 1);
        ShadowTrafficStats.setMobileRxBytes(40000);
        ShadowTrafficStats.setMobileTxBytes(3000);
        // Deltas from the reference: rx 31000 - 1000 = 30000 and tx 2100 - 100 = 2000, giving the
        // app 32000 bytes out of 40000 + 3000 = 43000 mobile bytes.
        FakeNetStatsService.bytesByUid.put(UID, new long[] {31000, 2100});

        // The adapter is null until the first list update.
        await("the app in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // the app's 32000 bytes, and the 11000 no app accounts for (uid -100)
        assertEquals(UID, list.getAdapter().getItemId(0));
        assertEquals(-100L, list.getAdapter().getItemId(1));
        // The footer total is 43000 bytes, which is 41.99 KB and shows rounded as "42 KB".
        assertEquals("42 KB", ((TextView) activity.findViewById(R.id.footerLabel2)).getText().toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, UID);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
    }
}
