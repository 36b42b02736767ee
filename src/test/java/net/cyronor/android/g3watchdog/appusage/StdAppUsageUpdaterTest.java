/*
 * Checks that StdAppUsageUpdater records, for each network, the adjusted byte deltas passed to
 * onUsageUpdated. Each period shows those values, and the app appears in the network's active
 * list. Resetting DAY empties the daily list. A new instance, built after the singletons are
 * dropped, reads back zeros for DAY and the recorded values for every other period.
 */
package net.cyronor.android.g3watchdog.appusage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import java.util.List;

import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;
import net.cyronor.android.g3watchdog.net.NetworkMonitor.TrafficUpdate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StdAppUsageUpdaterTest {

    private static final int UID = 10123;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void recordsUsagePerNetworkAndPeriodResetsOnePeriodAndKeepsItStored() throws Exception {
        TestSupport.install("com.example.browser", UID, Manifest.permission.INTERNET);
        StdAppUsageUpdater recorder = StdAppUsageUpdater.getOrCreate(app);

        // One update per network, as AppUsageUpdater.updateUsages calls its listeners: the
        // adjusted deltas (last two values) are the ones recorded.
        for (NetworkType network : NetworkType.values()) {
            // n = ordinal + 1 gives each network distinct non-zero values. The first network gets
            // 1000 and 10, the second 2000 and 20, and so on.
            long n = network.ordinal() + 1;
            // Each network's update follows the same order: snapshot loaded, usage updated,
            // refresh.
            recorder.onSnapshotLoaded(network, new TrafficUpdate());
            // The two 9999 values are not recorded. Only the last two arguments appear in
            // getUsage.
            recorder.onUsageUpdated(UID, network, 9999, 9999, 1000 * n, 10 * n);
            recorder.refresh();
        }
        for (NetworkType network : NetworkType.values()) {
            long n = network.ordinal() + 1;
            for (Period period : Period.values()) {
                // A single update lands in every period, so each period holds the same pair.
                assertArrayEquals(network + " " + period, new long[] {1000 * n, 10 * n},
                        recorder.getUsage(UID, period, network));
            }
            List<AppUsage> active = recorder.listActiveApps(network, Period.DAY);
            assertEquals(1, active.size());
            assertEquals(UID, active.get(0).uid);
        }

        recorder.resetPeriod(Period.DAY);
        assertTrue(recorder.listActiveApps(NetworkType.WIFI, Period.DAY).isEmpty());

        // A new instance reads the values back from storage
        TestSupport.resetSingletons();
        StdAppUsageUpdater reloaded = StdAppUsageUpdater.getOrCreate(app);
        // A different object shows the values below come from storage, not from the old instance's
        // memory.
        assertNotSame(recorder, reloaded);
        for (NetworkType network : NetworkType.values()) {
            long n = network.ordinal() + 1;
            for (Period period : Period.values()) {
                // DAY reads zero because its reset was stored too. The other periods keep 1000 * n
                // and 10 * n.
                long[] expected = period == Period.DAY ? new long[] {0, 0}
                        : new long[] {1000 * n, 10 * n};
                assertArrayEquals(network + " " + period, expected,
                        reloaded.getUsage(UID, period, network));
            }
        }
    }
}
