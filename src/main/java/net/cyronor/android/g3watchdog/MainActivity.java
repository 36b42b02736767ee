package net.cyronor.android.g3watchdog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.service.NetMonitorServiceLifeChecker;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Top-level activity, displaying welcome and "what's new" if needed...
 * This is really a "launcher activity" that:
 * <br/>
 * - shows the welcome screen if the application is used for the first time
 * <br/>
 * - shows the "what's new" dialog if needed
 * <br/>
 * - finally shows the {@link UsageReportActivity usage report}
 */
public class MainActivity extends Activity
{
    /** This debug tag is used for the log entries that appear in the Android log
        (visible with the 'logcat' command)
    */
    private static final String TAG = "3gw.Main";

    /** Preferences manager */
    private SettingsManager settings;

    /** Receiver waiting for the welcome screen closure, or null when none is registered */
    private BroadcastReceiver welcomeReceiver;
    
    /**
     * Called when activity starts up for the first time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "onCreate() called");

        settings = SettingsManager.getInstance(this);
        final String version = Util.getAppVersion();

        // Set app language
        Util.setAppLocale(this, settings.getLanguage());
        
        // Show welcome screen and dispatch to main monitoring component initialization when
        // user has confirmed, if the application has never been installed before
        if (!SettingsManager.isNotJustInstalled()) {

            // First time install: clean up the private data on the SdCard (development version only)
            if (AppConstants.isDevBuild) {
                // Development builds only: the private directory is wiped so a first install
                // starts with no leftover files.
                Util.deleteRecursively(Util.getPrivateDir(this));
                if (Log.isLoggable(TAG, Log.INFO))
                    Log.i(TAG, "Deleted 3GW private files on SD card (development version)");
            }
            
            // Wait for user response to Welcome dialog and finish activity
            BroadcastReceiver welcomeRcvr = new BroadcastReceiver()
            {
                @Override
                public final void onReceive(Context context, Intent intent)
                {
                    try {
                        // The receiver unregisters itself first, so it handles a single welcome
                        // result. An IllegalArgumentException (receiver not registered) is only
                        // logged, and the result is still processed.
                        welcomeReceiver = null;
                        unregisterReceiver(this);
                    }
                    catch(IllegalArgumentException ignored) {
                        Log.w(TAG, String.format("Ignored weird error on unregisterReceiver(): %s", ignored));
                    }
                
                    // Start monitoring service if user accepted, else only show a Toast
                    if (!intent.getExtras().getBoolean(WelcomeActivity.EXTRA_CANCELED)) {
                        // true asks the service to open the settings screen on this first start.
                        startMonitorService(true);
                    }
                    else
                        Toast.makeText(MainActivity.this, R.string.mainCanceled, Toast.LENGTH_LONG).
                                      show();
                
                    // Remember which is the last installed version
                    SettingsManager.setLastInstalledVersion(version);
                
                    // The last installed version is recorded whether the user accepted or
                    // canceled. This launcher closes only once the welcome result has arrived.
                    finish();
                }
            };
            // The receiver is registered before WelcomeActivity is started, so its close broadcast
            // cannot arrive before anyone listens.
            registerReceiver(welcomeRcvr, new IntentFilter(WelcomeActivity.ACTION_WELCOME_CLOSED));
            welcomeReceiver = welcomeRcvr;
            // The welcome window runs in a new task while this activity stays open, waiting for
            // the broadcast.
            startActivity(new Intent(this, WelcomeActivity.class).
                                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Return without finishing, because the receiver above calls finish().
            return;
        }
        
        // Start/restart NetMonitorService
        NetMonitorService.checkVersionUpgrade(this);
        // The version, device model and Android version checks all run before the service is
        // (re)started.
        NetMonitorService.checkDeviceModelUpdate(this);
        NetMonitorService.checkAndroidVersionUpdate(this);
        // false: an ordinary launch does not open the settings screen.
        startMonitorService(false);

        // Display changelog and resume with the UsageReport
        if (SettingsManager.isShowChangeLog()) {
            // Say OK and resume...
            final DialogInterface.OnClickListener okClick =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Don't show this screen next time
                        SettingsManager.setShowChangeLog(false);
                        launchUsageReport();
                    }
            };
    
            // Display the "what's new" dialog
            View view = getLayoutInflater().inflate(R.layout.whatsnew,
                (ViewGroup)findViewById(R.id.root));
            TextView content = (TextView)view.findViewById(R.id.versionHistory);
            // Web and e-mail addresses in the version history become clickable.
            Linkify.addLinks(content, Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES);
    
            // The dialog keeps this activity open. The OK handler, also run when the dialog is
            // canceled, clears the changelog flag and then calls launchUsageReport, which finishes it.
            new AlertDialog.Builder(this).
                setView(view).
                setIcon(R.drawable.app_icon).
                setTitle(getString(R.string.whatsNewTitle)).
                setPositiveButton("OK", okClick).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Dismissed with the back key: go on as OK does
                        okClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }).
                create().
                show();
            // Return so the usage report is launched only from the OK handler.
            return;
        }
        else {
            // everything's in place, launch UsageReport page
            launchUsageReport();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (welcomeReceiver != null) {
            unregisterReceiver(welcomeReceiver);
            welcomeReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the {@link UsageReportActivity usage report} and finishes this activity.
     */
    private void launchUsageReport()
    {
        Intent intent = new Intent(getApplicationContext(), UsageReportActivity.class);
        // SINGLE_TOP reuses the report if it is already on top of the task instead of stacking a
        // second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        // The launcher never stays in the back stack once the report is shown.
        finish();
    }

    /**
     * Start monitoring service, or restart in case it is already running.
     */
    private void startMonitorService(boolean startSettingsActivity)
    {
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "(Re)Starting NetMonitorService");
            
        // startService on a service that is already running delivers the new intent to it again,
        // which is what makes this a restart.
        startService(new Intent(MainActivity.this, NetMonitorService.class).
            putExtra("startSettingsActivity", startSettingsActivity));
        // The life checker is only used when the service is not in foreground mode.
        if (!SettingsManager.isForegroundService())
            NetMonitorServiceLifeChecker.startChecking(MainActivity.this);
    }
}
