package net.cyronor.android.g3watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import net.cyronor.android.g3watchdog.device.DeviceContext;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.net.UsageSource;
import net.cyronor.android.g3watchdog.report.AppUsageUpdater;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.service.NetMonitorServiceLifeChecker;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Manages updates related to a new application version.
 */
public final class UpdateMgr
{
    /** Application context. */
    public  Context           context;

    /** Shortcut on SettingsManager singleton instance (used frequently) */
    public  SettingsManager   settings;

    /** Device context. */
    public  DeviceContext     deviceContext;

    /** Initializes the class instance. */
    public UpdateMgr(Context context)
    {
        // Only the application context is kept, so this object never holds on to an activity or
        // receiver context.
        this.context = context.getApplicationContext();
        settings = SettingsManager.getInstance(context);
        deviceContext = new DeviceContext(context);
    }

    /**
     * On Nexus 5/6 devices with Android 6.0+, selects the "ProcUidStats" fallback source
     * as alternate stats source if it is the available fallback source.
     */
    public final void selectAltStatsSource()
    {
        // API 23 is Android 6.0. Earlier versions leave the stats source unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        String model = android.os.Build.MODEL;
        // Models are matched by prefix, so any model name starting with these strings is included.
        if ( model.startsWith("Nexus 6") ||
             model.startsWith("Nexus 5") ) {
            AppUsageUpdater auu = AppUsageUpdater.getInstance(context);
            UsageSource   us  = auu.getFallbackSource();
            // The setting is written only when the fallback source exists and is named
            // ProcUidStats. Otherwise nothing changes.
            if (null == us || !us.getName().equals("ProcUidStats")) {
                return;
            }
            SettingsManager.setString("ubaAltStatsSourceId",
                                      "ProcUidStats");
            // selectSource is called after the id is stored, so it runs with the new choice
            // already saved.
            auu.selectSource();
        }
    }

    /**
     * Asks the NetworkMonitor to reload its counters if it has been initialized;
     * otherwise marks a pending reload.
     */
    public static void refreshNetMonitor()
    {
        // peekInstance does not create the monitor. When none exists yet, the reload is recorded
        // as pending instead of being run.
        NetworkMonitor netMonitor = NetworkMonitor.peekInstance();
        if (null != netMonitor) {
            netMonitor.reloadMobileLastCounters();
        } else {
            NetworkMonitor.markPendingReload();
        }
    }

    /**
     * Restarts the monitoring service after this application has been updated.
     */
    public static class PackageReplacedIntentReceiver
      extends BroadcastReceiver
    {
        /** This debug tag is used for the log entries that appear in the Android log
            (visible with the 'logcat' command)
        */
        private static final String TAG = "3gw.pkgReplacedRcvr";

        /** Called when a package has been replaced/upgraded. */
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // Only handle the replacement of our own package (its name is in the data string)
                String pkgName = intent.getDataString();
                // The data string is a "package:" URI, e.g.
                // "package:net.cyronor.android.g3watchdog", so contains() is used rather than
                // equals().
                if (pkgName.contains(context.getPackageName())) {
                    if (Log.isLoggable(TAG, Log.INFO))
                        Log.i(TAG,
                                "Restarting 3GW service after a version update");
                    // The extra lets the service tell a restart after an update apart from a boot
                    // or user start.
                    context.startService(new Intent(context, NetMonitorService.class)
                        .putExtra("autoStartedAfterUpdate",
                               true));
                    boolean isFgService = SettingsManager.getInstance(context).isForegroundService();
                    if (!isFgService) {
                        // The checker is stopped and then started again, so it is rescheduled for
                        // the new version rather than left as it was.
                        NetMonitorServiceLifeChecker.stopChecking(context); //< stop first, then restart
                        NetMonitorServiceLifeChecker.startChecking(context);
                    }
                }
            }
        }
    }

}
