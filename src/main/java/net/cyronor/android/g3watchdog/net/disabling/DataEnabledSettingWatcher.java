package net.cyronor.android.g3watchdog.net.disabling;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

/**
 * Watches the "mobile_data" secure setting - DATA usually
 * enabled or disabled through the Preferences screen - and broadcasts an 
 * event reflecting that.
 */
public class DataEnabledSettingWatcher {
	private static final String TAG = "3gw.DataEnabledWatcher";
	
    private Context context;
    private ContentResolver contentResolver;
    
    private DataEnabledSettingObserver observer;
    
    public static String MOBILE_DATA = "mobile_data";
    
    private static Uri uri = Settings.Secure.getUriFor(MOBILE_DATA);

    public DataEnabledSettingWatcher(Context context) {
        // Only the application context is kept, because the observer lives as long as it stays
        // registered.
        this.context = context.getApplicationContext();
        contentResolver = context.getContentResolver();
        // A Handler created with no Looper argument uses the calling thread's Looper, so this
        // constructor must run on a thread that has one.
        observer = new DataEnabledSettingObserver(new Handler());
        
        // first check: see if it's enabled now
        checkDataEnabledSettingState(context);

        // whenever there is a change in this setting, see if it's enabled or not
        registerDataEnabledSettingObserver();
    }

    /**
     * A missing setting counts as enabled, and any value other than 1 counts as disabled. The
     * broadcast is sent on every call, including calls made only to read the state.
     */
    public static boolean checkDataEnabledSettingState(Context context) {
        // If no value defined, default is 1
        int status = Settings.Secure.getInt(
            context.getContentResolver(),
            MOBILE_DATA,
            1 // default value if setting not found
        );

        // data is enabled only if the setting is 1
        boolean enabled = (status == 1);
        
        Intent intent = new Intent("net.cyronor.android.g3watchdog.ACTION_MOBILE_DATA_ENABLED_CHANGED");
        intent.putExtra("enabled", enabled);
        
        // broadcast the event, so that other interested components can act on it.
        context.sendBroadcast(intent);
        
        return enabled;
    }
    
    public void registerDataEnabledSettingObserver() {
        // With notifyForDescendants false, only changes to this exact setting's URI are reported.
        contentResolver.registerContentObserver(uri, false, observer);
    }
    
    /**
     * Must be called when the watcher is no longer needed, or the observer stays registered.
     */
    public void unregisterDataEnabledSettingObserver() {
        contentResolver.unregisterContentObserver(observer);
    }
    
    private class DataEnabledSettingObserver extends ContentObserver {
        public DataEnabledSettingObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            
            // onChange does not carry the new value, so the setting is read again.
            boolean enabled = checkDataEnabledSettingState(context);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
            	Log.d(TAG, String.format("Data Enabled setting change detected -> enabled=%s", enabled));
            }
        }
    }

}
