/*
 * Shared helpers for the Robolectric tests. resetSingletons clears a table of static fields by
 * reflection, so each test builds its own instances. setUpCounting builds on that reset to leave
 * the app past first-run setup and counting from TrafficStats. install registers fake packages,
 * and await polls a condition while draining the main looper, with a 10-second limit. Tests call
 * resetSingletons before they touch any singleton.
 */
package net.cyronor.android.g3watchdog;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import net.cyronor.android.g3watchdog.data.AppWatcher;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.TechParams;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

/** Robolectric keeps static fields between tests: drops the app's singletons so each test starts anew. */
public final class TestSupport {

    /**
     * Each row is a class name and one of its static fields. A class may appear in more than one
     * row, as SettingsManager does for instance and prefs. A row whose field is absent is skipped.
     * A class name that cannot be loaded makes Class.forName throw ClassNotFoundException, which
     * is not caught.
     */
    private static final String[][] SINGLETONS = {
        {"net.cyronor.android.g3watchdog.appusage.AppUsageManager", "instance"},
        {"net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater", "instance"},
        {"net.cyronor.android.g3watchdog.appusage.RttAppUsageUpdater", "instance"},
        {"net.cyronor.android.g3watchdog.appusage.PrefsUsageStore", "instance"},
        {"net.cyronor.android.g3watchdog.appusage.AppXxLastNsDayMgr", "instance"},
        {"net.cyronor.android.g3watchdog.report.AppUsageUpdater", "instance"},
        {"net.cyronor.android.g3watchdog.net.NetworkMonitor", "instance"},
        {"net.cyronor.android.g3watchdog.net.TetherTracker", "instance"},
        {"net.cyronor.android.g3watchdog.ParamsManager", "instance"},
        {"net.cyronor.android.g3watchdog.util.TimeChangeDetectorImpl", "instance"},
        {"net.cyronor.android.g3watchdog.util.AutoRefresher", "instance"},
        {"net.cyronor.android.g3watchdog.settings.SettingsManager", "instance"},
        {"net.cyronor.android.g3watchdog.settings.SettingsManager", "prefs"},
        {"net.cyronor.android.g3watchdog.util.TechParams", "prefs"},
        {"net.cyronor.android.g3watchdog.data.UsageStatsAdapter", "usageAccessSettingsAvailable"},
        {"net.cyronor.android.g3watchdog.service.NetMonitorService", "versionUpgradeDone"},
        {"net.cyronor.android.g3watchdog.appusage.AppXxLastNsDayDao", "instance"},
        {"net.cyronor.android.g3watchdog.data.AnalyticsUtil", "instance"},
        {"net.cyronor.android.g3watchdog.backup.DbBackupManager", "INSTANCE"},
        {"net.cyronor.android.g3watchdog.net.disabling.DisablerRegistry", "instance"},
        {"net.cyronor.android.g3watchdog.data.AnalyticsCollector", "instance"},
        {"net.cyronor.android.g3watchdog.data.AnalyticsManager", "instance"},
        {"net.cyronor.android.g3watchdog.data.AppWatcher", "instance"},
        {"net.cyronor.android.g3watchdog.widget.G3DogWidgetProvider", "lastInstance"},
        {"net.cyronor.android.g3watchdog.widget.G3DogWidgetProvider", "settings"},
        {"net.cyronor.android.g3watchdog.widget.G3DogWidgetBigProvider", "instance"},
        {"net.cyronor.android.g3watchdog.widget.DisablerWidgetProvider", "instance"},
    };

    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (String[] s : SINGLETONS) {
            Field f;
            try {
                // getDeclaredField finds only fields declared by that exact class, not inherited
                // ones.
                f = Class.forName(s[0]).getDeclaredField(s[1]);
            } catch (NoSuchFieldException e) {
                continue;
            }
            // setAccessible lets the loop read and write fields that are not public.
            f.setAccessible(true);
            // A live AppWatcher has its watcher thread stopped before the reference is dropped, so
            // that thread does not keep running into later tests.
            if (f.get(null) instanceof AppWatcher) {
                ((AppWatcher) f.get(null)).stopWatcherThread();
            }
            // This works only on non-final static fields. Field.set on a static final field throws
            // IllegalAccessException even after setAccessible.
            f.set(null, null);
        }
    }

    /**
     * Fresh singletons and an app past its first-run setup that counts mobile bytes from
     * TrafficStats (at 0), on an Android version it has already run on (otherwise its upgrade
     * step switches back to interface reading).
     */
    public static void setUpCounting() throws Exception {
        // The reset comes first, so the settings instance created below is new.
        resetSingletons();
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        // The store must exist before the static setters on the following lines use it.
        SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        // Clearing the just-installed state takes the app past its first-run setup.
        SettingsManager.clearJustInstalled();
        // false selects TrafficStats counting instead of reading the interfaces.
        SettingsManager.setUseOldCountingInterface(false);
        TechParams.putLong(RuntimeEnvironment.getApplication(), "androidVersionCode", SdkFlags.sdkInt);
    }

    /** Installs a package with the given uid and requested permissions in Robolectric's package manager. */
    public static void install(String packageName, int uid, String... permissions) {
        // permissions may be empty, as for an app that requests nothing. It is stored as given in
        // requestedPermissions.
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.requestedPermissions = permissions;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** Runs the main looper until the condition holds (the service and the refresher work on their own threads). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses nanoTime, so changes to the wall clock do not shorten or stretch the
        // 10-second wait.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            // Idling on each pass runs whatever the worker threads posted to the main thread
            // before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The condition is tested before the deadline, so a condition that becomes true on the
            // last pass still succeeds.
            Assert.assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
            // The short sleep gives the worker threads time to run between checks.
            Thread.sleep(5);
        }
    }
}
