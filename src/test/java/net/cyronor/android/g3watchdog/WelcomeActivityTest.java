/*
 * Checks the first-run flow. MainActivity opens WelcomeActivity. Next records the installed
 * version, finishes both activities and starts NetMonitorService, whose first start command opens
 * SettingsActivity flagged as initial setup. Cancel finishes MainActivity, shows the canceled
 * toast and starts no service. Singletons are dropped before each test so no settings state from
 * an earlier test carries over.
 */
package net.cyronor.android.g3watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsActivity;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /** First run: the launcher opens the welcome window, as MainActivity does. */
    private WelcomeActivity openWelcome(MainActivity main) {
        // Relies on MainActivity having started WelcomeActivity as its next activity. Building
        // with that intent gives the welcome screen the same extras.
        Intent welcome = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
    }

    @Test
    public void nextStartsTheServiceWhichOpensInitialSetup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WelcomeActivity welcome = openWelcome(main);

        welcome.findViewById(R.id.bNext).performClick();
        // Runs the work posted by the click before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(welcome.isFinishing());
        assertTrue(main.isFinishing());
        // Next stores the current app version as the last installed one.
        assertEquals(Util.getAppVersion(), SettingsManager.getLastInstalledVersion());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NetMonitorService.class.getName(), start.getComponent().getClassName());

        // Robolectric only records startService, so the service is built by hand from the recorded
        // intent. It is then given its first start command, with flags 0 and start id 1.
        ServiceController<NetMonitorService> service = Robolectric.buildService(NetMonitorService.class, start);
        service.create().startCommand(0, 1);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("3gdog.initialSetup", false));
        // Destroying the service ends its work before the next test.
        service.destroy();
    }

    @Test
    public void cancelOnlyTellsTheServiceIsNotStarted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WelcomeActivity welcome = openWelcome(main);

        welcome.findViewById(R.id.bCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        assertEquals(app.getString(R.string.mainCanceled), ShadowToast.getTextOfLatestToast());
        // After Cancel, the started-service queue stays empty.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
