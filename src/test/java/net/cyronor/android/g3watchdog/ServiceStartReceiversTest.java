/*
 * Checks that three broadcasts start NetMonitorService: boot completed, external applications
 * available, and the app's own package being replaced. Each start carries a boolean extra naming
 * its cause. The tests also check that a 15-minute repeating alarm is scheduled, except when the
 * foregroundService setting is on. Each test drops the app's singletons and creates the settings
 * store before any broadcast is sent. The shadow alarm manager is read afterwards to see what the
 * receivers scheduled.
 */
package net.cyronor.android.g3watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** BootCompletedIntentReceiver, ExternalAppAvailableIntentReceiver, UpdateMgr.PackageReplacedIntentReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // Drops static singletons left by earlier tests. Without this, a settings instance from
        // another test could decide whether the alarm is scheduled.
        TestSupport.resetSingletons();
        // Creates the settings store before the tests call SettingsManager's static setters.
        SettingsManager.getInstance(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Delivers the broadcast to the manifest receivers and returns the service they started. */
    private Intent startedBy(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Runs the main looper so the receivers' onReceive has run before the started-service
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // A null result means no receiver started a service. Only a real start is checked for its
        // target class.
        if (started != null)
            assertEquals(NetMonitorService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void bootStartsServiceAndLifeCheckerUnlessForeground() {
        SettingsManager.setBoolean("foregroundService", true);
        Intent started = startedBy(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(started.getBooleanExtra("autoStartedFromBoot", false));
        // With foregroundService on, the service is started but no alarm is scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        SettingsManager.setBoolean("foregroundService", false);
        startedBy(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 15 * 60 * 1000 = 900000 ms, a 15-minute interval. The first boot above scheduled
        // nothing, so the next alarm is the one set by this second boot.
        assertEquals(15 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void externalAppsAvailableStartsService() {
        // The changed-package list includes the app's own package name.
        Intent started = startedBy(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[] { app.getPackageName() }));
        assertTrue(started.getBooleanExtra("autoStartedOnExtAppsAvail", false));
    }

    @Test
    public void ownPackageReplacedRestartsServiceAndLifeChecker() {
        // Robolectric registers manifest receivers by action only, so an intent with data does not
        // reach this one through sendBroadcast: deliver it as the system does.
        UpdateMgr.PackageReplacedIntentReceiver receiver = new UpdateMgr.PackageReplacedIntentReceiver();
        // A replaced package that is not this app starts nothing and schedules no alarm, as the
        // next two lines assert.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:" + app.getPackageName())));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetMonitorService.class.getName(), started.getComponent().getClassName());
        // The receiver is called directly, yet the start is already recorded without idling the
        // looper.
        assertTrue(started.getBooleanExtra("autoStartedAfterUpdate", false));
        assertEquals(15 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());
    }
}
