/*
 * Robolectric tests that run the usage report screen, feed it the service's NET_DATA_CHANGED
 * broadcast, and check the views, menus, dialogs and requests that follow. Each test resets shared
 * singletons, starts the activity through an ActivityController, and then drives it with fake
 * broadcasts, menu selections and button clicks. Broadcasts and posted work run only when the main
 * looper is idled, so the helpers idle it after each send or click. Requests the screen sends are
 * read back from the shadow application's broadcast log and compared before and after an action,
 * because the log keeps everything sent since the test began.
 */
package net.cyronor.android.g3watchdog.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.util.AutoRefresher;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UsageReportActivityTest {

    /**
     * Prefix joined to action names, as in ACTION + "REFRESH_NOW".
     */
    private static final String ACTION = "net.cyronor.android.g3watchdog.ACTION_";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set only by startReport; tearDown dereferences it, so a test that never starts the report
     * would fail in tearDown with a NullPointerException.
     */
    private ActivityController<UsageReportActivity> report;

    @Before
    public void setUp() throws Exception {
        // Without the reset, singletons such as the auto-refresher or the app usage updater would
        // carry state from an earlier test into this one.
        TestSupport.resetSingletons();
    }

    /** Leaves the screen, which stops its auto-refresh thread. */
    @After
    public void tearDown() {
        // ActivityController moves through the lifecycle in order, so pause must come before stop
        // and stop before destroy.
        report.pause().stop().destroy();
    }

    private UsageReportActivity startReport() {
        // setup() runs create, start, postCreate, resume and visible, so the screen is resumed and
        // has already sent its first refresh request when this returns.
        report = Robolectric.buildActivity(UsageReportActivity.class).setup();
        return report.get();
    }

    /** ACTION_NET_DATA_CHANGED with the extras NetMonitorService puts in it. */
    static Intent netDataChanged(long[] mobile, long[] wifi, long[] roaming) {
        // Plan dates are relative to now, so the plan runs from one day ago (86400000 ms) to 29
        // days ahead, a 30-day period that contains the present.
        long now = System.currentTimeMillis();
        return new Intent(ACTION + "NET_DATA_CHANGED")
                .putExtra("3gdog.lastDataChangeTime", now)
                .putExtra("3gdog.mobileCtrs", mobile)
                .putExtra("3gdog.percentUsed", 20.0)
                .putExtra("3gdog.status", 1)
                .putExtra("3gdog.statusLabel", "OK")
                .putExtra("3gdog.detailedStatus", "20% of the plan used")
                .putExtra("3gdog.statusColor", 0xff00ff00)
                .putExtra("3gdog.projectedPercentUsed", 150.0)
                .putExtra("3gdog.projectedBytesUsed", 3L * 1024 * 1024)
                .putExtra("3gdog.projectedStatus", 3)
                .putExtra("3gdog.planPeriodType", 2)
                .putExtra("3gdog.planPeriodValue", 1)
                .putExtra("3gdog.planStartDateMs", now - 86400000L)
                .putExtra("3gdog.planEndDateMs", now + 29 * 86400000L)
                .putExtra("3gdog.planTimePercent", 3.3)
                .putExtra("3gdog.wifiCtrs", wifi)
                .putExtra("3gdog.roamingCtrs", roaming);
    }

    /** Starts the report and feeds it one NET_DATA_CHANGED: mobile, Wi-Fi and roaming differ. */
    private UsageReportActivity startReportWithData() {
        UsageReportActivity activity = startReport();
        // Mobile pairs are read by position: 100 and 2048 are the plan rx and tx, 3 is the day rx,
        // and 7 + 8 = 15 is the month total; Wi-Fi plan rx is 200, and roaming plan rx and tx are
        // 1536 and 300.
        app.sendBroadcast(netDataChanged(new long[] {100, 2048, 3, 4, 5, 6, 7, 8},
                new long[] {200, 0, 0, 0, 0, 0, 0, 0}, new long[] {1536, 300, 0, 0, 0, 0, 0, 0}));
        // The screen's receiver gets the broadcast only when the looper runs; without this idle
        // the views would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void selectMenu(UsageReportActivity activity, int itemId) {
        // RoboMenu takes the place of the options menu; create and then prepare it, as Android
        // does, because prepare is where items get enabled or disabled, and the assertion stops
        // the test before it selects a disabled item.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(itemId).isEnabled());
        activity.onOptionsItemSelected(menu.findItem(itemId));
        // Runs the work the item posted, such as dialogs, toasts and broadcasts, before the caller
        // checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of the app's own toast (Util.showToast: a Dialog with layout toast). */
    static String latestToast() {
        // This reads the most recently shown dialog, so it is correct only while the toast is the
        // last dialog opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    /** Broadcasts sent so far with this action, leaving out AutoRefresher's periodic refreshes. */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Auto-refresh intents are dropped whenever they carry the "isAutoRefreshing" extra at
            // all, whatever its value, so counts change only with sends the test caused.
            if (action.equals(i.getAction()) && !i.hasExtra("isAutoRefreshing")) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void showsEachTabsCountersAndStatusFromNetDataChanged() {
        UsageReportActivity activity = startReportWithData();

        assertFalse(broadcasts(ACTION + "REFRESH_NOW").isEmpty());   // the screen asked for data
        View root = activity.getWindow().getDecorView();
        // Byte formatting: 2048 shows as "2 KB" and 1536 as "1.5 KB", while values under 1024 keep
        // the "B" unit.
        assertEquals("100 B", text(root, R.id.planRxValue));
        assertEquals("2 KB", text(root, R.id.planTxValue));
        assertEquals("3 B", text(root, R.id.dayRxValue));
        assertEquals("15 B", text(root, R.id.monthTotalValue));
        assertEquals("200 B", text(root, R.id.planRxValueWifi));
        assertEquals("1.5 KB", text(root, R.id.planRxValueRoaming));
        assertEquals("300 B", text(root, R.id.planTxValueRoaming));
        assertEquals("OK", text(root, R.id.usageBarLeftLabel));
        // Used bytes on the bar are plan rx plus tx: 100 + 2048 = 2148.
        assertEquals(2148, ((FreeProgressBar) activity.findViewById(R.id.usageBarGraph)).usedBytes);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timeBar).getVisibility());
        assertEquals("20% of the plan used", text(root, R.id.detail));
        TextView projection = (TextView) activity.findViewById(R.id.projection);
        assertEquals(View.VISIBLE, projection.getVisibility());
        // The projected 3 * 1024 * 1024 bytes should appear as "3 MB" in the projection text.
        assertTrue(projection.getText().toString(), projection.getText().toString().contains("3 MB"));
    }

    @Test
    public void refreshMenuAsksTheServiceForData() {
        UsageReportActivity activity = startReportWithData();
        // Starting the report has already sent a refresh request, so the check after the menu
        // action compares against this baseline.
        int sent = broadcasts(ACTION + "REFRESH_NOW").size();

        selectMenu(activity, R.id.refreshNow);

        assertEquals(sent + 1, broadcasts(ACTION + "REFRESH_NOW").size());
        assertEquals(app.getString(R.string.refreshing), latestToast());
    }

    @Test
    public void setCounterOfTheRoamingTabSendsBytesAndResetSendsZeros() {
        UsageReportActivity activity = startReportWithData();
        ((TabHost) activity.findViewById(R.id.tabHostStats)).setCurrentTabByTag("roaming");

        // The roaming tab is current, so the counter dialog is filled with the roaming plan
        // counters and its result goes out as SET_ROAMING_PLAN_CTRS.
        selectMenu(activity, R.id.setQuotaCtr);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText rx = (EditText) dialog.findViewById(R.id.rxDataValue);
        // The rx field shows KB: 1536 bytes / 1024 = 1.5.
        assertEquals("1.5", rx.getText().toString());
        // A comma decimal separator is accepted: "2,5" KB is 2.5 * 1024 = 2560 bytes, and the
        // untouched tx field sends its 300 bytes back unchanged.
        rx.setText("2,5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = broadcasts(ACTION + "SET_ROAMING_PLAN_CTRS");
        assertEquals(1, sent.size());
        assertEquals(2560L, sent.get(0).getLongExtra("rxValue", -1));
        assertEquals(300L, sent.get(0).getLongExtra("txValue", -1));
        assertEquals(app.getString(R.string.countersSet), latestToast());

        selectMenu(activity, R.id.setQuotaCtr);
        // The neutral button resets the tab's counters, which goes out as the same action with
        // both values 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        sent = broadcasts(ACTION + "SET_ROAMING_PLAN_CTRS");
        // The broadcast log is cumulative, so the reset is the second entry.
        assertEquals(2, sent.size());
        assertEquals(0L, sent.get(1).getLongExtra("rxValue", -1));
        assertEquals(0L, sent.get(1).getLongExtra("txValue", -1));
        assertEquals(app.getString(R.string.countersReset), latestToast());
    }

    @Test
    public void setCounterWithNotANumberToastsAndSendsNothing() {
        UsageReportActivity activity = startReportWithData();

        // The mobile tab is current by default, so the day counter dialog would send
        // SET_MOBILE_DAY_CTRS.
        selectMenu(activity, R.id.setTodayCtr);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.rxDataValue)).setText("12a");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // "12a" fails to parse, so the toast quotes the raw text and nothing is sent.
        assertEquals(app.getString(R.string.invalidRxData, "12a"), latestToast());
        assertTrue(broadcasts(ACTION + "SET_MOBILE_DAY_CTRS").isEmpty());
    }

    @Test
    public void counterMenusOpenedBeforeTheCountersCameAreUsableOnceTheyCome() {
        // No NET_DATA_CHANGED has arrived yet, so the counter items start out disabled.
        UsageReportActivity activity = startReport();
        // The screen keeps its menu and prepares it again each time it opens.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.setTodayCtr).isEnabled());

        // All-zero counters still count as received and are enough to enable the items.
        app.sendBroadcast(netDataChanged(new long[8], new long[8], new long[8]));
        shadowOf(Looper.getMainLooper()).idle();
        // Preparing the same menu again, without creating it anew, is how a menu that is opened
        // again picks up the new state.
        activity.onPrepareOptionsMenu(menu);

        assertTrue(menu.findItem(R.id.setTodayCtr).isEnabled());
    }

    @Test
    public void autoRefreshGoesOnAfterAPauseThatLeftTheScreenVisible() {
        startReport();

        // A pause followed by resume with no stop is what happens when something partly covers the
        // screen; the refresher must still be running afterwards.
        report.pause().resume();

        assertTrue(AutoRefresher.getInstance(app).isRunning());
    }

    @Test
    public void resetAllAsksThenSendsResetAll() {
        UsageReportActivity activity = startReportWithData();

        selectMenu(activity, R.id.resetAllCtrs);
        // The confirm dialog's positive button is what sends RESET_ALL_CTRS.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts(ACTION + "RESET_ALL_CTRS").size());
        assertEquals(app.getString(R.string.countersReset), latestToast());
    }

    @Test
    public void appListShowsAppsWithUsageAndOpensTheAppMenu() {
        // Robolectric grants usage access by default
        TestSupport.install("com.example.browser", 10123, Manifest.permission.INTERNET);
        // Records traffic for the installed uid that the app's stats dialog later shows as
        // "Mobile: 60 B" (50 + 10).
        StdAppUsageUpdater.getOrCreate(app).onUsageUpdated(10123, NetworkType.LOCAL, 50, 10, 50, 10);

        UsageReportActivity activity = startReportWithData();

        ListView list = (ListView) activity.findViewById(R.id.lvAppList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // the app, and "OS services" for the mobile traffic no app accounts for (first: larger)
        assertEquals(2, list.getAdapter().getCount());
        // Row ids are uids; -100 is the row for traffic no app accounts for.
        assertEquals(-100L, list.getAdapter().getItemId(0));
        assertEquals(10123L, list.getAdapter().getItemId(1));
        // The click passes the row's position and uid, which is what opens the menu for that app.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 10123L);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        assertTrue(text(menu.getWindow().getDecorView(), R.id.stats).contains("Mobile: 60 B"));
    }

    @Test
    public void usageAccessNoticeOpensTheRequestWhoseNeverAskHidesIt() {
        // Setting the usage-stats op to ignored for this app removes its usage access, so the
        // permission notice shows.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ResolveInfo usageAccessScreen = new ResolveInfo();
        usageAccessScreen.activityInfo = new ActivityInfo();
        usageAccessScreen.activityInfo.packageName = "com.android.settings";
        usageAccessScreen.activityInfo.name = "com.android.settings.UsageAccessSettings";
        // The package manager gets an activity for the usage-access settings intent, so the
        // request dialog can resolve that intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), usageAccessScreen);
        UsageReportActivity activity = startReportWithData();
        TextView notice = (TextView) activity.findViewById(R.id.permissionRequiredAlert);
        assertEquals(View.VISIBLE, notice.getVisibility());

        notice.performClick();
        AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is the "never ask" choice, which hides the notice for good.
        request.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, notice.getVisibility());
    }
}
