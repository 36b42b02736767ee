/*
 * Drives the traffic history screen the way a user reaches it, through the main report's menu,
 * with counter rows put straight into the "DAY_COUNTERS" and "QUOTA_COUNTERS" preferences.
 * Spinners choose the period and usage type, and the table is read back as
 * "date|received|sent|total" strings whose last entry is the average. Export and import go through
 * the screen's buttons and the import confirmation dialog. After each UI step the main looper is
 * idled so posted work runs before the assertions. The recorded broadcasts show which service
 * counters an import sets.
 */
package net.cyronor.android.g3watchdog.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.sdcard.SdCardHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrafficHistoryActivityTest {

    /**
     * The broadcast action names are this prefix followed by their suffix.
     */
    private static final String ACTION = "net.cyronor.android.g3watchdog.ACTION_";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences days = app.getSharedPreferences("DAY_COUNTERS", Context.MODE_PRIVATE);
    private ActivityController<UsageReportActivity> report;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Leaves the main screen, which stops its auto-refresh thread. */
    @After
    public void tearDown() {
        // Every test opens the history through openFromReport, which sets report.
        report.pause().stop().destroy();
    }

    /** Opens the history as a user does: the main screen's menu item "trafficHistory". */
    private TrafficHistoryActivity openFromReport() {
        report = Robolectric.buildActivity(UsageReportActivity.class).setup();
        // RoboMenu stands in for the options menu, and create and prepare run before the item is
        // selected.
        Menu menu = new RoboMenu(report.get());
        report.get().onCreateOptionsMenu(menu);
        report.get().onPrepareOptionsMenu(menu);
        report.get().onOptionsItemSelected(menu.findItem(R.id.trafficHistory));
        // The intent the menu started is reused to build the history activity with the same
        // extras.
        Intent next = shadowOf(report.get()).getNextStartedActivity();
        return Robolectric.buildActivity(TrafficHistoryActivity.class, next).setup().get();
    }

    private static void select(TrafficHistoryActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Idling the main looper runs the work the selection change posted, so the table has been
        // rebuilt before the next rows() call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The table's rows, each as "date|received|sent|total". */
    private static List<String> rows(TrafficHistoryActivity activity) {
        TableLayout table = (TableLayout) activity.findViewById(R.id.tlHistory);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Only TableRow children count as rows.
            if (table.getChildAt(i) instanceof TableRow) {
                ViewGroup row = (ViewGroup) table.getChildAt(i);
                StringBuilder sb = new StringBuilder();
                for (int c = 0; c < row.getChildCount(); c++) {
                    // Cells are joined with "|", with none before the first cell.
                    sb.append(c > 0 ? "|" : "").append(((TextView) row.getChildAt(c)).getText());
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // The shadow keeps every broadcast the app sent, so they are filtered by exact action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void showsTheDayRowsOfTheChosenTypeNewestFirstWithTheirAverage() {
        // mobile rx,tx then Wi-Fi rx,tx; the old 2-field row has no Wi-Fi pair
        days.edit().putString("2026-01-01", "100,10,2048,0")
                .putString("2026-01-03", "300,30,1024,0")
                .putString("2026-01-02", "200,20").commit();
        TrafficHistoryActivity activity = openFromReport();

        // The rows were stored out of order, so sorting newest first is what the check below
        // tests. The average is (300 + 200 + 100) / 3 = 200 received and 20 sent, for a total of
        // 220.
        select(activity, R.id.spPeriodType, 1);   // Day
        assertEquals(Arrays.asList("2026-01-03|300 B|30 B|330 B", "2026-01-02|200 B|20 B|220 B",
                "2026-01-01|100 B|10 B|110 B", "Average|200 B|20 B|220 B"), rows(activity));

        select(activity, R.id.spUsageType, 2);   // Wi-Fi: the row without a value is left out
        // 2048 bytes shows as 2 KB and 1024 as 1 KB; the average of only these two rows is 1536
        // bytes, shown as "1.5 KB".
        assertEquals(Arrays.asList("2026-01-03|1 KB|0 B|1 KB", "2026-01-01|2 KB|0 B|2 KB",
                "Average|1.5 KB|0 B|1.5 KB"), rows(activity));
    }

    @Test
    public void storeWhereEveryRowIsMinusOneOpensWithoutRows() {
        app.getSharedPreferences("QUOTA_COUNTERS", Context.MODE_PRIVATE).edit()
                .putString("2026-01-01", "-1,-1").putString("2026-02-01", "-1,-1").commit();

        TrafficHistoryActivity activity = openFromReport();   // Plan, Mobile

        // Rows whose values are all -1 show as no rows at all, without even an average line.
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void exportThenImportOfADayFileSetsChangedRowsBack() {
        String today = CounterHistory.todayKey();
        // Today's row holds the mobile pair 300,30 followed by the pairs of the other types.
        days.edit().putString("2026-01-01", "100,10").putString(today, "300,30,5,5,0,0").commit();
        TrafficHistoryActivity activity = openFromReport();
        select(activity, R.id.spPeriodType, 1);   // Day
        // The export writes mobile-day-<today>.csv, and its toast ends with that path.
        activity.findViewById(R.id.bExport).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().endsWith("/3gwatchdog/csv/mobile-day-" + today + ".csv"));

        // today's counters change, the older row is gone
        days.edit().clear().putString(today, "999,99,5,5,0,0").commit();
        // Both the older row and today's 300,30 are in the exported file that is imported here.
        activity.findViewById(R.id.bImport).performClick();
        // The import only runs after its confirmation dialog is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("OK"));
        // The old row is back and today's pair is set back from 999,99 to 300,30.
        assertEquals(Arrays.asList(today + "|300 B|30 B|330 B", "2026-01-01|100 B|10 B|110 B",
                "Average|200 B|20 B|220 B"), rows(activity));
        assertEquals("300,30,5,5,0,0", days.getString(today, null));   // the other types' pairs stay
        // the file holds today: the service's day counters follow, the week and month keep theirs
        List<Intent> sent = broadcasts(ACTION + "SET_MOBILE_DAY_CTRS");
        // A single day-counter broadcast carries the imported mobile pair for today.
        assertEquals(1, sent.size());
        assertEquals(300L, sent.get(0).getLongExtra("rxValue", -1));
        assertEquals(30L, sent.get(0).getLongExtra("txValue", -1));
        assertTrue(broadcasts(ACTION + "SET_MOBILE_WEEK_CTRS").isEmpty());
        assertTrue(broadcasts(ACTION + "SET_MOBILE_MONTH_CTRS").isEmpty());
    }

    @Test
    public void importThatFailsOnALaterRowLeavesTheCountersAsTheyWere() throws Exception {
        String today = CounterHistory.todayKey();
        days.edit().putString(today, "300,30,5,5,0,0").commit();
        TrafficHistoryActivity activity = openFromReport();
        select(activity, R.id.spPeriodType, 1);   // Day
        try (FileWriter csv = new FileWriter(new File(SdCardHelper.getExportDir(app), "mobile-day-" + today + ".csv"))) {
            // The first data row parses, but "1O0" in the second contains a letter O, so parsing
            // fails only after a valid row.
            csv.write("Date,Received (bytes),Transmitted (bytes)\n" + today + ",999,99\n2026-01-01,1O0,10\n");
        }

        activity.findViewById(R.id.bImport).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The whole import is rejected with the invalid-format message.
        assertEquals(app.getString(R.string.invalidFormatInImportedFile), ShadowToast.getTextOfLatestToast());
        // Today's row keeps 300,30 instead of the 999,99 from the first valid row, and no
        // broadcast is sent, so no row is stored unless every row parses.
        assertEquals("300,30,5,5,0,0", days.getString(today, null));
        assertTrue(broadcasts(ACTION + "SET_MOBILE_DAY_CTRS").isEmpty());
    }
}
