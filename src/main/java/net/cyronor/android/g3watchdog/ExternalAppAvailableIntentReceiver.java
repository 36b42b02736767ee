/*
 * Reacts to the system broadcast that apps on external storage are available again: it logs the
 * changed packages and starts NetMonitorService with the autoStartedOnExtAppsAvail extra; any
 * other action is only logged.
 */
package net.cyronor.android.g3watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Logs the external packages that become available (external storage).
 */
public class ExternalAppAvailableIntentReceiver extends BroadcastReceiver
{
    /** This debug tag is used for the log entries that appear in the Android log
        (visible with the 'logcat' command)
    */
    private static final String TAG = "3gw.ExtAppAvailRcvr";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, String.format("onReceive(%s)", intent));

        // Comparing from the constant side avoids a NullPointerException when the intent has no
        // action.
        if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(intent.getAction())) {
            // Logged whatever the isLoggable setting, unlike the entries around it.
            Log.i(TAG, "Received ACTION_EXTERNAL_APPLICATIONS_AVAILABLE");
    
            String[] loaded = null;
            Bundle extras = intent.getExtras();
            // Without extras the package list is not logged, yet the service still starts below.
            if (null != extras) {
                loaded = extras.getStringArray(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                if (Log.isLoggable(TAG, Log.INFO))
                    Log.i(TAG, String.format("External packages available: %s", 
                        Util.arrayToString(loaded)));
            }
    
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "Starting NetMonitorService if not already running");
            // If the service already runs, Android hands it this intent again rather than creating
            // a second instance.
            context.startService(new Intent(context, NetMonitorService.class)
                    .putExtra("autoStartedOnExtAppsAvail", true));
        }
    }
}
