package net.cyronor.android.g3watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.service.NetMonitorServiceLifeChecker;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * {@link NetMonitorService} launcher on boot.
 * Not called after an application update - see
 * {@link UpdateMgr.PackageReplacedIntentReceiver}.
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver
{
    /** This debug tag is used for the log entries that appear in the Android log
        (visible with the 'logcat' command)
    */
    private static final String TAG = "3gw.BootReceiver";

    /** 
     * BroadcastReceiver implementation, see Android doc.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Logging is wrapped in isLoggable so the intent is formatted only when debug logging is
        // on.
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format("onReceive(%s)", intent));

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // The reset mark is set before the service is started, so it is already in place when
            // the service begins.
            NetworkMonitor.markResetAfterBoot(context);

            // Start NetMonitorService
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "Starting 3GW service on boot");
            // The extra tells the service that it was started by boot and not by the user or an
            // update.
            Intent i = new Intent(context, NetMonitorService.class).
                putExtra("autoStartedFromBoot", true);
            context.startService(i);

            // Start checker (not needed in foreground service mode)
            boolean isFgService = SettingsManager.getInstance(context).isForegroundService();
            // A foreground service needs no life checker. Otherwise the checker is started after
            // the service.
            if (!isFgService)
                NetMonitorServiceLifeChecker.startChecking(context);
        }
    }
}
