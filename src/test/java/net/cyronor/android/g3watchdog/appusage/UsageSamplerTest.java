/*
 * Checks that UsageSampler.summarize counts only samples from the last minute, lists only tracked
 * apps, and reports the device bytes that per-uid records leave unaccounted. It also checks that
 * sortByTotal orders totals that exceed the int range in descending order.
 */
package net.cyronor.android.g3watchdog.appusage;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.appusage.UsageSampler.AppTotal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageSamplerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void summarizesTheLastMinuteOnlyAndSortsByTotal() {
        TestSupport.install("com.example.browser", 10123, Manifest.permission.INTERNET);
        UsageSampler sampler = new UsageSampler(app, "LOCAL", (byte) 0);
        long now = System.currentTimeMillis();

        // This sample is 120 s old, outside the last minute, so its 5000-byte totals and uid bytes
        // must not appear in the summary.
        sampler.addSample(now - 120000, 5000, 5000).addUid(10123, 4000, 4000);
        UsageSampler.Snapshot recent = sampler.addSample(now - 1000, 1000, 100);
        recent.addUid(10123, 600, 50);
        recent.addUid(99999, 100, 10); // not a tracked app

        UsageSampler.Summary summary = sampler.summarize();
        // 1000 is the received total of the recent sample alone.
        assertEquals(1000, summary.totalRx);
        // uid 99999 has no installed package, so only uid 10123 is listed.
        assertEquals(1, summary.apps.size());
        assertEquals(600, summary.apps.get(0).bytesIn);
        assertEquals(50, summary.apps.get(0).bytesOut);
        // Device bytes of the last sample that the apps (tracked or not) don't account for
        assertEquals(1100 - 760, summary.unattributed);

        // Totals more than 2 GiB apart still sort in descending order
        List<AppTotal> apps = new ArrayList<AppTotal>(Arrays.asList(
                new AppTotal(1, 1, 0, 0),
                new AppTotal(2, 3L << 30, 0, 0),
                new AppTotal(3, 1L << 20, 0, 0)));
        // 3L << 30 is 3221225472, beyond the int range, and 1L << 20 is 1048576. The expected
        // order is uid 2, then uid 3, then uid 1.
        UsageSampler.sortByTotal(apps);
        assertEquals(2, apps.get(0).uid);
        assertEquals(3, apps.get(1).uid);
        assertEquals(1, apps.get(2).uid);
    }
}
