/*
 * Robolectric tests of the report screen's menu jobs: a backup and restore round trip, the layout
 * dialog, the feedback mail, and the dialogs shown from downloaded parameters. setUp resets
 * singletons and creates the NetworkMonitor that the screen and the restore read. startReport
 * answers the screen's refresh with zero counters so the counter menus are enabled. Backup and
 * restore finish away from the main thread, so confirmAndAwaitResult polls until a result dialog
 * replaces the confirmation before it reads the message.
 */
package net.cyronor.android.g3watchdog.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import java.time.Duration;

import net.cyronor.android.g3watchdog.ParamsManager;
import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.TechParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The report screen's backup, restore, layout, feedback and parameter-message jobs. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportMenuJobsTest {

    private static final String ACTION = "net.cyronor.android.g3watchdog.ACTION_";
    private static final String APP = "com.example.browser";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startReport and destroyed in tearDown, so every test must start the report at least
     * once.
     */
    private ActivityController<UsageReportActivity> report;
    private NetworkMonitor monitor;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        SettingsManager settings = SettingsManager.getInstance(app);
        SettingsManager.clearJustInstalled();
        // As the running service has created it.
        monitor = NetworkMonitor.createInstance(app, SettingsManager::getQuotaCurrentStart, settings);
    }

    @After
    public void tearDown() {
        report.pause().stop().destroy();
    }

    /** Starts the report and answers its refresh request as the service does. */
    private UsageReportActivity startReport() {
        report = Robolectric.buildActivity(UsageReportActivity.class).setup();
        // Zero counters are enough to enable the counter menus and to fill the views.
        sendData();
        return report.get();
    }

    private void sendData() {
        app.sendBroadcast(UsageReportActivityTest.netDataChanged(new long[8], new long[8], new long[8]));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Presses the dialog's positive button and waits for the task's result dialog. */
    private static String confirmAndAwaitResult(AlertDialog dialog) throws InterruptedException {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A different dialog object being the latest one means the task has posted its result; the
        // check compares identity, not content.
        TestSupport.await("result dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static long[] appDayUsage() {
        // Reads the app's day values on the LOCAL network from the shared usage updater, which is
        // what the restore has to put back.
        return StdAppUsageUpdater.getOrCreate(RuntimeEnvironment.getApplication()).getAppByPackage(APP)
                .getPeriodValues(Period.DAY, NetworkType.LOCAL);
    }

    private int countBroadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && !i.hasExtra("isAutoRefreshing"))
                n++;
        }
        return n;
    }

    @Test
    public void backupThenRestoreFromTheMenusGivesBackWhatChangedInBetween() throws Exception {
        TestSupport.install(APP, 10123, Manifest.permission.INTERNET);
        StdAppUsageUpdater.getOrCreate(app).onUsageUpdated(10123, NetworkType.LOCAL, 50, 10, 50, 10);
        // State saved by the backup: quota 5000, plan counters 1000 and 500, one day-counter
        // entry, and the app's usage of 50 and 10.
        SettingsManager.setLong("quota", 5000L);
        monitor.setMobilePlanCounters(1000L, 500L);
        prefs("DAY_COUNTERS").edit().putString("2020-01-01", "300,200,0,0,0,0").commit();
        UsageReportActivity activity = startReport();

        UsageReportActivityTest.selectMenu(activity, R.id.backup);
        String backupResult = confirmAndAwaitResult(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(backupResult, backupResult.contains("/3gwatchdog/backup/dbf-"));

        // Every stored value is changed after the backup, so each assertion below can only pass if
        // the restore really wrote it back.
        StdAppUsageUpdater.getOrCreate(app).onUsageUpdated(10123, NetworkType.LOCAL, 7000, 0, 7000, 0);
        SettingsManager.setLong("quota", 1L);
        monitor.setMobilePlanCounters(0L, 0L);
        prefs("DAY_COUNTERS").edit().putString("2020-01-01", "1,1,0,0,0,0").commit();

        UsageReportActivityTest.selectMenu(activity, R.id.restore);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // the newest backup
        idle();
        String restoreResult = confirmAndAwaitResult(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(restoreResult, restoreResult.startsWith("Data restored from"));
        assertEquals(5000L, SettingsManager.getQuota());
        // The monitor keeps counters in memory, so 1000 here means it reloaded from the restored
        // data rather than keeping the 0 set above.
        assertEquals(1000L, monitor.mobileCounters.planRx);   // the monitor reloaded them
        assertEquals("300,200,0,0,0,0", prefs("DAY_COUNTERS").getString("2020-01-01", null));
        assertArrayEquals(new long[] {50, 10}, appDayUsage());
        assertEquals(1, countBroadcasts(ACTION + "DATABASE_RESTORED"));
        // The refresh after a restore is posted with a delay, so the count is taken first and
        // checked again once the looper has advanced one second.
        int refreshes = countBroadcasts(ACTION + "REFRESH_NOW");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(refreshes + 1, countBroadcasts(ACTION + "REFRESH_NOW"));
    }

    @Test
    public void layoutDialogHidesTheGraphAlsoAfterTheScreenIsMadeAgain() {
        UsageReportActivity activity = startReport();
        // The graph is shown by default.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.freeUsageGraph).getVisibility());

        activity.findViewById(R.id.bLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.cbMslShowGraph)).setChecked(false);
        int refreshes = countBroadcasts(ACTION + "REFRESH_NOW");
        // Saving the layout sends exactly one refresh request; the next data then redraws the
        // screen without the graph.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(refreshes + 1, countBroadcasts(ACTION + "REFRESH_NOW"));
        sendData();
        assertEquals(View.GONE, activity.findViewById(R.id.freeUsageGraph).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textualReport).getVisibility());

        // recreate() destroys the activity and builds a new one, so a hidden graph afterwards
        // shows the choice was stored outside the activity; report.get() now returns the new
        // instance.
        report.recreate();
        sendData();
        assertEquals(View.GONE, report.get().findViewById(R.id.freeUsageGraph).getVisibility());
    }

    @Test
    public void feedbackMailsTheDiagnosticsToTheFeedbackAddress() {
        // These plan counters add up to 1024 + 1024 = 2048 bytes, which the mail reports as "Plan:
        // 2 KB".
        monitor.setMobilePlanCounters(1024L, 1024L);
        UsageReportActivity activity = startReport();

        UsageReportActivityTest.selectMenu(activity, R.id.feedback);
        // The started activity is a chooser; the mail itself is the intent in its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {app.getString(R.string.feedbackTo)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Version: 0.44.4\nPhone: robolectric (Android "));
        assertTrue(text, text.contains("Mobile Usage: Plan: 2 KB"));
        // The diagnostics must not include the mobile traffic log section.
        assertFalse(text, text.contains("Mobile traffic log"));
    }

    private static int alertsShowing(String message) {
        int n = 0;
        // Counts every alert with this exact message among the dialogs recorded as shown, so a
        // second showing makes the count 2; String.valueOf copes with an alert that has no
        // message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                n++;
        }
        return n;
    }

    @Test
    public void alertMessageFromTheParametersShowsOnceForTheSameText() {
        String params = "{\"_version\": 3, \"_domain\": \"dev\", \"gen.alertMsg\": \"Prices change on Monday\"}";
        // The alert shows from the parameter update alone, before any report screen exists.
        ParamsManager.getInstance(app).updateParams(params);
        idle();
        assertEquals(1, alertsShowing("Prices change on Monday"));

        startReport();
        report.recreate();
        // The same text arriving again, even after the screen has been made twice, must not add a
        // second alert.
        ParamsManager.getInstance(app).updateParams(params);
        idle();
        assertEquals(1, alertsShowing("Prices change on Monday"));
    }

    @Test
    public void messageOfTheDayShowsOnceWithItsExactTextAlsoWithAPercentSign() {
        // The first message contains a percent sign, so it would fail if the text were run through
        // a format string rather than shown as it is.
        for (String motd : new String[] {"Save 20% on roaming this week", "Plans change on Monday"}) {
            ParamsManager.getInstance(app).updateParams(
                    "{\"_version\": 3, \"_domain\": \"dev\", \"gen.msgOfTheDay\": \"" + motd + "\"}");
            startReport();
            assertEquals(motd, 1, alertsShowing(motd));
            // The shown flag is stored in TechParams, which is what keeps the next start from
            // showing the message again.
            assertTrue(TechParams.getBoolean(app, "msgOfTheDayShown", false));
            report.pause().stop().destroy();
            // A new screen after the old one is destroyed still shows the message once only.
            startReport();
            assertEquals(motd, 1, alertsShowing(motd));
        }
    }
}
