package net.cyronor.android.g3watchdog;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cyronor.android.g3watchdog.util.Analytics;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * The welcome window, shown by {@link MainActivity} on first install; the user's
 * choice is broadcast with {@link #ACTION_WELCOME_CLOSED}.
 */
public class WelcomeActivity extends Activity
{
    /** This debug tag is used for the log entries that appear in the Android log
        (visible with the 'logcat' command)
    */
    private static final String TAG = "3gw.WelcomeActivity";

    /**
     * Called when activity starts up for the first time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.logScreen(this, null);

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "onCreate() called");

        setContentView(R.layout.welcome);        

        final String text = String.format("%s %s", getString(R.string.appName), Util.getAppVersion());
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(text);

        LinearLayout llWhiteIconsNote = (LinearLayout)findViewById(R.id.llWhiteIconsNote);
        // The white icons note is shown only from API 22 (Android 5.1) on. Below that it takes no
        // space (GONE).
        llWhiteIconsNote.setVisibility(
            SdkFlags.sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1 ? View.VISIBLE : View.GONE);
        
        // 'Next': accepted
        Button bOk = (Button)findViewById(R.id.bNext);
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The broadcast is sent before finish() so MainActivity's receiver gets the
                // choice. false means accepted.
                broadcastWelcomeClosed(false);
                finish();
            }
        });
        
        // 'Cancel': canceled
        Button bCancel = (Button)findViewById(R.id.bCancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // true means canceled. MainActivity then only shows a toast and does not start the
                // service.
                broadcastWelcomeClosed(true);
                finish();
            }
        });
    }

    /**
     * Broadcasts {@link #ACTION_WELCOME_CLOSED} with the user's choice.
     */
    private void broadcastWelcomeClosed(boolean isCanceled)
    {
        // This is a global broadcast. MainActivity receives it through a receiver filtered on
        // ACTION_WELCOME_CLOSED and reads EXTRA_CANCELED from it.
        sendBroadcast(new Intent(ACTION_WELCOME_CLOSED).putExtra(EXTRA_CANCELED, isCanceled));
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format("Broadcast %s (canceled=%s)", ACTION_WELCOME_CLOSED, isCanceled));
    }
    
    /** Action broadcast when the welcome window is closed. */
    static public final String ACTION_WELCOME_CLOSED = "net.cyronor.android.g3watchdog.ACTION_WELCOME_CLOSED";

    /** Boolean extra: true if the user canceled. */
    static public final String EXTRA_CANCELED = "canceled";
}
