package net.cyronor.android.g3watchdog;

import java.lang.reflect.Field;

/** Robolectric keeps static fields between tests: drops the app's singletons so each test starts anew. */
public final class TestSupport {

    private static final String[][] SINGLETONS = {
        {"net.cyronor.android.g3watchdog.appusage.AppUsageManager", "instance"},
        {"net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater", "instance"},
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
    };

    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (String[] s : SINGLETONS) {
            Field f;
            try {
                f = Class.forName(s[0]).getDeclaredField(s[1]);
            } catch (NoSuchFieldException e) {
                continue;
            }
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
