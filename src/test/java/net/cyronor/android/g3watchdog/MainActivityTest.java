/*
 * Robolectric tests of how MainActivity routes each launch. On a first run it opens
 * WelcomeActivity, starts no service and stays open. On later runs it starts NetMonitorService,
 * opens the report and finishes. After an upgrade it shows a what's-new dialog first, and the
 * report opens only once that dialog is closed.
 */
package net.cyronor.android.g3watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test starts from the state resetSingletons leaves behind, which
        // firstRunOpensWelcome treats as a fresh install without any further setup.
        TestSupport.resetSingletons();
    }

    /** What the initial setup leaves behind: SettingsManager no longer marks a fresh install. */
    private static void passFirstRun() {
        SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        SettingsManager.clearJustInstalled();
    }

    @Test
    public void firstRunOpensWelcome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        // The launcher is not finishing, so it stays alive after handing over to the welcome
        // screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launcherDestroyedBeforeTheWelcomeClosesLeavesNoReceiver() {
        Robolectric.buildActivity(MainActivity.class).setup().destroy();

        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            assertFalse(receiver.intentFilter.hasAction(WelcomeActivity.ACTION_WELCOME_CLOSED));
    }

    @Test
    public void laterRunStartsServiceAndOpensReport() {
        passFirstRun();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NetMonitorService.class.getName(), service.getComponent().getClassName());
        // The default is true, so this passes only if the service intent carries
        // startSettingsActivity explicitly set to false.
        assertFalse(service.getBooleanExtra("startSettingsActivity", true));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsageReportActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeShowsWhatsNewBeforeTheReport() {
        passFirstRun();
        // Recording an older installed version makes this launch count as an upgrade.
        SettingsManager.setLastInstalledVersion("0.43.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(whatsNew.isShowing());
        // While the dialog is showing, no activity has been started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());

        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the report intent exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsageReportActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SettingsManager.isShowChangeLog());
        // Closing the dialog clears the change-log flag and stores the running app version as the
        // last installed one.
        assertEquals(Util.getAppVersion(), SettingsManager.getLastInstalledVersion());
    }

    @Test
    public void whatsNewClosedWithBackStillOpensTheReport() {
        passFirstRun();
        SettingsManager.setLastInstalledVersion("0.43.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Closing with back, not with the button, must still open the report and finish the
        // launcher.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsageReportActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(SettingsManager.isShowChangeLog());
    }
}
