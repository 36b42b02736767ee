/*
 * Tests turning mobile data off and on through every route the app offers: a home-screen widget,
 * auto-disable at a quota threshold, third-party disablers, a failure notice after an update, an
 * offer to install the root service, and the report screen's menu. Most tests start
 * NetMonitorService, push cumulative kernel byte counts through ShadowTrafficStats plus a refresh
 * broadcast, and then check what the app sent out: service starts aimed at the disabler package,
 * notifications, broadcasts and activity starts. The only state shared between helpers is the
 * service controller and the latest data broadcast, which setUp's receiver records. setMobileData
 * plays the system's side, so the app sees data really switch.
 */
package net.cyronor.android.g3watchdog.net.disabling;

import static net.cyronor.android.g3watchdog.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.shadows.ShadowInstalledPackageManager;
import net.cyronor.android.g3watchdog.util.Util;
import net.cyronor.android.g3watchdog.util.UtilDialogActivity;
import net.cyronor.android.g3watchdog.widget.DisablerWidgetConfiguratorActivity;
import net.cyronor.android.g3watchdog.widget.DisablerWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Turning mobile data off and on. On Android 5+ the built-in disabler drives the root-installed
 * disabler service (package DISABLER_SERVICE); the tests play that service's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstalledPackageManager.class)
public class DisablingTest {

    /**
     * Actions are built by appending a name to this prefix, such as ACTION + "NET_DATA_CHANGED" or
     * ACTION + "REFRESH_NOW".
     */
    private static final String ACTION = "net.cyronor.android.g3watchdog.ACTION_";
    /**
     * Installing this package is what makes the built-in disabler available.
     * lastDisablerServiceCommand keeps only the started services whose component belongs to it.
     */
    private static final String DISABLER_SERVICE = "net.cyronor.android.g3w.nmdisabler";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until startService runs, so tearDown checks for null. A test may destroy the service
     * and start it again, and each startService call replaces this controller.
     */
    private ServiceController<NetMonitorService> service;
    /** Latest ACTION_NET_DATA_CHANGED. */
    private Intent data;

    @Before
    public void setUp() throws Exception {
        // Counting is set up before the settings below, so they apply to the service started
        // later.
        TestSupport.setUpCounting();
        // A 10000-byte quota makes the numbers easy to follow: feeding 9000 mobile bytes gives
        // 9000 / 10000 = 90%, which exactly reaches the 90% thresholds used below.
        SettingsManager.setLong("quota", 10000L);
        // Data starts on, so the disable paths have something to turn off and the report menu
        // offers "disable".
        setMobileData(true);
        // The receiver keeps only the newest intent. It is never cleared, so once set it stays
        // non-null across service restarts.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                data = intent;
            }
        }, new IntentFilter(ACTION + "NET_DATA_CHANGED"));
    }

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
    }

    /** Starts the service with the given start extras and waits for its first data broadcast. */
    private void startService(Intent start) throws InterruptedException {
        // setClass keeps the caller's extras, such as autoStartedAfterUpdate, while aiming the
        // intent at the service.
        service = Robolectric.buildService(NetMonitorService.class, start.setClass(app, NetMonitorService.class));
        service.create().startCommand(0, 1);
        // Makes the monitor re-check its counting method after the service has built it.
        NetworkMonitor.reinitialize();
        // Waits for the first data broadcast, which shows the service has read its counters at
        // least once.
        await("first data broadcast", () -> data != null);
    }

    /** The system's part: mobile data state, and the setting's change notice. */
    private void setMobileData(boolean on) {
        // Changes the data state the app reads from TelephonyManager.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(on);
        // Notifies observers of the "mobile_data" secure setting; the widget test relies on this
        // to redraw its image as off.
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("mobile_data"), null);
    }

    /** The "state" asked of the disabler service by the last command sent to it, or null. */
    private Boolean lastDisablerServiceCommand() {
        // Walks every started service in order and overwrites state each time, so the last command
        // sent wins. Null means no command was ever sent.
        Boolean state = null;
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (i.getComponent() != null && DISABLER_SERVICE.equals(i.getComponent().getPackageName())) {
                // Every intent sent to the disabler package must carry this command, otherwise the
                // helper fails the test.
                assertEquals("setMobileDataEnabled", i.getStringExtra("cmd"));
                // A missing "state" extra reads as true. Autoboxing yields the cached Boolean
                // instances, so callers may compare with == Boolean.TRUE.
                state = i.getBooleanExtra("state", true);
            }
        return state;
    }

    private Notification notification(int id) {
        // Returns null while no notification with this id has been posted, which the awaits poll
        // for.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void feedMobileBytes(int rx) {
        // The value is a cumulative total, not an increment: feeding 9000 and then 9500 adds only
        // 500 bytes.
        ShadowTrafficStats.setMobileRxBytes(rx);
        // Asks the running service to refresh now instead of waiting for its periodic refresh.
        app.sendBroadcast(new Intent(ACTION + "REFRESH_NOW"));
    }

    private static int imageOf(View widget) {
        // Reports the resource the widget's image drawable was created from, so tests can compare
        // it with R.drawable ids.
        return shadowOf(((ImageView) widget.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void disablerWidgetClickSendsDisableNetworkAndTheBuiltInDisablerTurnsDataOff() throws Exception {
        // With the disabler package present under uid 1001, the configurator accepts the widget.
        // The test without it gets RESULT_CANCELED.
        TestSupport.install(DISABLER_SERVICE, 1001);
        startService(new Intent());
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        int id = home.createWidget(DisablerWidgetProvider.class, R.layout.disabler_widget);
        Activity configurator = Robolectric.buildActivity(DisablerWidgetConfiguratorActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(configurator).getResultCode());
        // The widget starts with the "on" image because setUp switched data on.
        assertEquals(R.drawable.widget_disabler_free_on, imageOf(home.getViewFor(id)));

        home.getViewFor(id).performClick();
        // Idling the main looper runs the click's broadcast and the disabler's handling before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> (ACTION + "DISABLE_NETWORK").equals(i.getAction())));
        // FALSE means the disabler service was asked to switch data off.
        assertEquals(Boolean.FALSE, lastDisablerServiceCommand());
        setMobileData(false);
        // Lets the setting-change observer redraw the widget with the off image.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.widget_disabler_free_off, imageOf(home.getViewFor(id)));
    }

    @Test
    public void crossingTheThresholdTurnsDataOffAndTheNextPlanPeriodBackOn() throws Exception {
        TestSupport.install(DISABLER_SERVICE, 1001);
        // In these tests technology 3 routes commands to the disabler package, 2 to a
        // JuiceDefender broadcast and 1 to an APNdroid activity.
        SettingsManager.setBoolean("autoDisableMobileNetwork", true);
        SettingsManager.setInt("autoDisableTechnology", 3);
        SettingsManager.setInt("autoDisableQuotaThresholdPct", 90);
        startService(new Intent());
        // Nothing has been counted yet (0 of 10000), so no command may have been sent.
        assertNull(lastDisablerServiceCommand());

        // 9000 / 10000 = 90%, which reaches autoDisableQuotaThresholdPct.
        feedMobileBytes(9000);
        await("data-off notification", () -> notification(2001) != null);
        assertEquals(Boolean.FALSE, lastDisablerServiceCommand());
        Notification n = notification(2001);
        assertEquals(app.getString(R.string.bidNotifDisabledTitle), n.extras.getString(Notification.EXTRA_TITLE));
        // The cause text is formatted with the threshold percentage, 90.
        assertEquals(app.getString(R.string.bidNotifDisabledCause, 90), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Confirms the switch-off, so the restarted service finds data off.
        setMobileData(false);

        // Off over the plan's end: a one-day plan that started yesterday.
        service.destroy();
        // As the comment above describes, these values give a plan of one day.
        SettingsManager.setInt("quotaPeriodType", 0);
        SettingsManager.setInt("quotaPeriodValue", 1);
        Calendar yesterday = Util.getTodayStart();
        yesterday.add(Calendar.DATE, -1);
        // With the plan starting yesterday, today falls in the next plan period, so the restarted
        // service must ask for data back on.
        SettingsManager.setQuotaCurrentStart(yesterday);
        startService(new Intent());

        await("data on asked", () -> lastDisablerServiceCommand() == Boolean.TRUE);
        // The same id 2001 is reused, and its title changes to the "enabled" text.
        await("data-on notification", () -> app.getString(R.string.bidNotifEnabledTitle)
                .equals(notification(2001).extras.getString(Notification.EXTRA_TITLE)));
    }

    @Test
    public void thirdPartyDisablersAreAskedThroughTheirIntents() throws Exception {
        // Both third-party packages are installed; autoDisableTechnology alone chooses which one
        // is asked.
        TestSupport.install("com.latedroid.juicedefender", 1002);
        TestSupport.install("com.google.code.apndroid", 1003);
        SettingsManager.setBoolean("autoDisableMobileNetwork", true);
        SettingsManager.setInt("autoDisableTechnology", 2);
        SettingsManager.setInt("autoDisableQuotaThresholdPct", 90);
        startService(new Intent());

        feedMobileBytes(9000);
        // JuiceDefender is asked through a broadcast, not through a service start.
        await("JuiceDefender asked", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "com.latedroid.juicedefender.action.DISABLE_APN".equals(i.getAction())));

        // After switching to APNdroid, new bytes trigger another check; usage is still over the
        // threshold at 9500 / 10000 = 95%.
        SettingsManager.setInt("autoDisableTechnology", 1);
        feedMobileBytes(9500);
        // APNdroid is asked by starting an activity, so the wait also needs a started activity.
        await("APNdroid asked", () -> notification(2001) != null && shadowOf(app).peekNextStartedActivity() != null);
        Intent apndroid = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.code.apndroid.intent.action.CHANGE_REQUEST", apndroid.getAction());
        // The -1 default makes a missing extra fail this check.
        assertEquals(0, apndroid.getIntExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", -1));
    }

    @Test
    public void builtInDisablerFailureNoticeOpensItsDetails() throws Exception {
        // Updated from 0.39.1 with auto-disable through the built-in disabler: the update step
        // re-applies the mobile data setting, which this Android version does not let apps set.
        TestSupport.install(DISABLER_SERVICE, 1001);
        // Auto-disable with the built-in disabler together with the old installed version makes
        // the update step re-apply the setting at start.
        SettingsManager.setBoolean("autoDisableMobileNetwork", true);
        SettingsManager.setInt("autoDisableTechnology", 3);
        SettingsManager.setLastInstalledVersion("0.39.1");
        startService(new Intent().putExtra("autoStartedAfterUpdate", true));

        // Id 1000 carries the problem notice. The service also turns auto-disable off, as the next
        // check confirms.
        Notification n = notification(1000);
        assertEquals(app.getString(R.string.g3wProblem), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(SettingsManager.isAutoDisableMobileNetwork());
        // Sending the content intent starts the details screen, which is then built from that
        // started intent.
        n.contentIntent.send();
        ActivityController<UtilDialogActivity> details = Robolectric.buildActivity(UtilDialogActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(app.getString(R.string.disableNetworkUnavailable,
                "Function not available on your device or Android version"),
                ((TextView) details.get().findViewById(R.id.tvText)).getText().toString());
        details.get().findViewById(R.id.bOk).performClick();
        // The OK button closes the details screen.
        assertTrue(details.get().isFinishing());
    }

    @Test
    public void disablerWidgetWithoutRootServiceOffersItsInstallWhichNeedsRoot() throws Exception {
        // No disabler package is installed here, unlike the other widget test.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DisablerWidgetProvider.class, R.layout.disabler_widget);
        Activity configurator = Robolectric.buildActivity(DisablerWidgetConfiguratorActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create().get();

        // Configuration is cancelled and no warning dialog is shown; the install offer screen is
        // started instead.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configurator).getResultCode());
        assertNull("no warning over the install offer", ShadowAlertDialog.getLatestAlertDialog());
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceInstallOrUninstallActivity.class.getName(), offer.getComponent().getClassName());
        ServiceInstallOrUninstallActivity install = Robolectric.buildActivity(
                ServiceInstallOrUninstallActivity.class, offer).setup().get();
        String text = ((TextView) install.findViewById(R.id.tvText)).getText().toString();
        // Only the prefix is checked, because more text may follow the "not available" message.
        assertTrue(text, text.startsWith(app.getString(R.string.disablerWidgetNotAvail)));
        TextView ok = (TextView) install.findViewById(R.id.bOk);
        assertEquals(app.getString(R.string.bidInstallDisabler), ok.getText().toString());

        // The root install runs in the background, so the result dialog has to be awaited.
        ok.performClick();
        // This machine has no su: the stand-in root library refuses root.
        await("result", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // The failure message is the two strings joined by a blank line.
        assertEquals(app.getString(R.string.bidRootInstallFailure) + "\n\n" + app.getString(R.string.bidCheckRootedHint),
                shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets the neutral button's handler finish the install screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(install.isFinishing());
    }

    @Test
    public void reportMenuItemTurnsMobileDataOff() {
        // The menu item is shown only when a disabler is available. Its title reads "disable"
        // because data was switched on in setUp.
        TestSupport.install(DISABLER_SERVICE, 1001);
        ActivityController<UsageReportActivity> report = Robolectric.buildActivity(UsageReportActivity.class).setup();
        Menu menu = new RoboMenu(report.get());
        report.get().onCreateOptionsMenu(menu);
        report.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.enableDisableMobile).isVisible());
        assertEquals(app.getString(R.string.disableMobile), menu.findItem(R.id.enableDisableMobile).getTitle().toString());

        // Selecting the item sends the off command directly; no running service is needed.
        report.get().onOptionsItemSelected(menu.findItem(R.id.enableDisableMobile));

        assertEquals(Boolean.FALSE, lastDisablerServiceCommand());
        // Runs the activity to the end of its lifecycle so it leaves nothing behind for later
        // tests.
        report.pause().stop().destroy();
    }
}
