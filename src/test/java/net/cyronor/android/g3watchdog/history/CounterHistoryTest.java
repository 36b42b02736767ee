/*
 * Tests the preference-backed day and week counter histories. Each row is keyed by its date and
 * holds rx,tx pairs for mobile, Wi-Fi and roaming, in that order, separated by commas. The tests
 * also read rows stored in the older two-value form and run CSV import and export. Importing the
 * current period is expected to send set-counter broadcasts so that the service's counters follow.
 */
package net.cyronor.android.g3watchdog.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.sdcard.SdCardHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CounterHistoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsAndReadsBackTodaysRowForEachNetworkType() {
        DayHistory history = new DayHistory(context);
        // The arguments are the rx,tx pairs for LOCAL, WIFI and ROAMING in that order, as the
        // three checks below read them back.
        history.storeTodayCounters(10, 20, 30, 40, 50, 60);

        assertRow(history.getAllCounters(NetworkType.LOCAL), 10, 20);
        assertRow(history.getAllCounters(NetworkType.WIFI), 30, 40);
        assertRow(history.getAllCounters(NetworkType.ROAMING), 50, 60);
        // The row is keyed by today's key.
        assertEquals(CounterHistory.todayKey(), history.getAllCounters(NetworkType.LOCAL).get(0).period);
    }

    @Test
    public void oldTwoValueRowIsLocalOnly() {
        // This row has the older two-value form, with only the mobile pair.
        context.getSharedPreferences("DAY_COUNTERS", Context.MODE_PRIVATE).edit()
                .putString("2020-01-02", "7,8").commit();
        DayHistory history = new DayHistory(context);

        assertRow(history.getAllCounters(NetworkType.LOCAL), 7, 8);
        // A row with no Wi-Fi pair still yields one Wi-Fi row, whose values are -1,-1.
        assertRow(history.getAllCounters(NetworkType.WIFI), -1, -1);
    }

    @Test
    public void importOfTheCurrentWeekSetsTheServiceWeekAndMonthCounters() {
        // the service keeps the current week's start date; the week's row is stored under it
        long weekStart = new GregorianCalendar(2026, Calendar.JANUARY, 5).getTimeInMillis();
        // The week's row is stored under the service's week start, which makes it the current
        // week.
        context.getSharedPreferences("START_END_DATES", Context.MODE_PRIVATE).edit()
                .putLong("weekStartDateMs", weekStart).commit();
        WeekHistory history = new WeekHistory(context);
        history.storeWeekCounters(400, 40, 0, 0, 0, 0);
        // The export writes the CSV that the import then reads back.
        history.exportToCsv(NetworkType.LOCAL);

        assertTrue(history.importFromCsv(NetworkType.LOCAL).startsWith("OK"));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Exactly two broadcasts are expected, for the week and then the month, carrying the
        // imported week's pair.
        assertEquals(2, sent.size());
        assertEquals("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_WEEK_CTRS", sent.get(0).getAction());
        assertEquals("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_MONTH_CTRS", sent.get(1).getAction());
        assertEquals(400L, sent.get(0).getLongExtra("rxValue", -1));
        assertEquals(40L, sent.get(0).getLongExtra("txValue", -1));
    }

    @Test
    public void wifiImportIntoAnOldTwoValueRowKeepsItsMobilePair() throws Exception {
        context.getSharedPreferences("DAY_COUNTERS", Context.MODE_PRIVATE).edit()
                .putString("2020-01-02", "7,8").commit();
        // A Wi-Fi day CSV for 2020-01-02 is written into the export directory, with a header line
        // and one data row.
        try (FileWriter csv = new FileWriter(new File(SdCardHelper.getExportDir(context), "wifi-day-2020-01-03.csv"))) {
            csv.write("Date,Received (bytes),Transmitted (bytes)\n2020-01-02,50,60\n");
        }
        DayHistory history = new DayHistory(context);

        assertTrue(history.importFromCsv(NetworkType.WIFI).startsWith("OK"));

        // The Wi-Fi pair is added to the old row while its mobile pair 7,8 stays.
        assertRow(history.getAllCounters(NetworkType.LOCAL), 7, 8);
        assertRow(history.getAllCounters(NetworkType.WIFI), 50, 60);
    }

    private static void assertRow(List<CounterHistory.PeriodCounters> rows, long rx, long tx) {
        // Each history in these tests holds exactly one row, so the check also fails on extra
        // rows.
        assertEquals(1, rows.size());
        assertEquals(rx, rows.get(0).received);
        assertEquals(tx, rows.get(0).transmitted);
    }
}
