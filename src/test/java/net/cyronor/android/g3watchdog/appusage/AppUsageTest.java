/*
 * Checks that AppUsage.serialize and AppUsage.parse round-trip every field. That covers uid,
 * package, labels, uninstalled flag, each network and period pair, and the per-period sums and
 * counts. It also checks that a record lacking the trailing sums and counts still parses, with
 * those arrays left at zero.
 */
package net.cyronor.android.g3watchdog.appusage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUsageTest {

    @Test
    public void storedRecordReadsBackEveryCounter() {
        // An uninstalled app kept under its dummy uid, with two packages' labels
        AppUsage app = new AppUsage(-10123, "com.example.maps", "Maps, Earth");
        app.uninstalled = true;
        for (NetworkType network : NetworkType.values()) {
            for (Period period : Period.values()) {
                // Gives each network and period pair its own values. For example, network ordinal
                // 2 with period ordinal 1 gives v = 210, stored as 211 and 212.
                long v = 100L * network.ordinal() + 10L * period.ordinal();
                app.setPeriodValues(period, network, v + 1, v + 2);
            }
        }
        for (Period period : Period.values()) {
            // With four periods the record ends in ",60000,5,60001,6,60002,7,60003,8": sum then
            // count, for each period in order.
            app.periodSums[period.ordinal()] = 60000L + period.ordinal();
            app.periodCounts[period.ordinal()] = 5 + period.ordinal();
        }

        AppUsage read = AppUsage.parse(app.serialize());

        assertEquals(-10123, read.uid);
        assertEquals("com.example.maps", read.packageName);
        assertArrayEquals(new String[] {"Maps", "Earth"}, read.labels);
        assertTrue(read.uninstalled);
        for (NetworkType network : NetworkType.values()) {
            for (Period period : Period.values()) {
                long v = 100L * network.ordinal() + 10L * period.ordinal();
                assertArrayEquals(network + " " + period, new long[] {v + 1, v + 2},
                        read.getPeriodValues(period, network));
            }
        }
        assertArrayEquals(app.periodSums, read.periodSums);
        assertArrayEquals(app.periodCounts, read.periodCounts);

        // A record written before the time sums existed still reads, with zero sums
        String serialized = app.serialize();
        // Cutting off exactly that tail imitates a record written in the older format.
        String withoutSums = serialized.substring(0,
                serialized.length() - (",60000,5,60001,6,60002,7,60003,8").length());
        AppUsage old = AppUsage.parse(withoutSums);
        // 211 and 212 are the values from the loop above for WIFI and DAY (100 * 2 + 10 * 1, plus
        // 1 and 2).
        assertArrayEquals(new long[] {211, 212}, old.getPeriodValues(Period.DAY, NetworkType.WIFI));
        assertArrayEquals(new long[4], old.periodSums);
        assertArrayEquals(new int[4], old.periodCounts);
    }
}
