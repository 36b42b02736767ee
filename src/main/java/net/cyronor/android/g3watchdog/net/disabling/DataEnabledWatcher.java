package net.cyronor.android.g3watchdog.net.disabling;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.compat.Compat;

/**
 * Watches the mobile data enabled setting and broadcasts its changes.
 * The setting is observed through a ContentObserver, or polled by a thread on
 * CyanogenMod devices with SDK 21+.
 */
public final class DataEnabledWatcher {
	/** Mobile Data Setting location. */
	private static Uri MOBILE_DATA_URI;
	
	/** Data enable state cached value. Can be:<ul>
	 * <li>true: data is enabled.</li>
	 * <li>false: data isn't enabled.</li>
	 * <li>null: error accessing state (ie unknown state).</li>
	 */
	private static Boolean lastEnabled = null;
	
	
	/**
	 * Reads the setting, broadcasts only changes to a known value, and caches the result. A null
	 * read is cached but not broadcast, so the next known value is broadcast even if it equals the
	 * value before the null.
	 */
	public static Boolean readDataEnabled(final Context appContext) {
    	final Boolean enabled = Compat.getMobileDataState(appContext);
    	if (enabled != lastEnabled) {
    		// State change (including vs. null!)
    		if (enabled != null) {
    			// Read value is "interpretable", ie we know there is a data change
    			if (Log.isLoggable("3gw.DataEnabledWatcher", Log.DEBUG))  {
    				Log.d("3gw.DataEnabledWatcher",
    						String.format("Data Enabled setting change detected -> enabled=%s", enabled));
    			}    			
    			// Signal the change to the app
    			final Intent i = new Intent("net.cyronor.android.g3watchdog.ACTION_MOBILE_DATA_ENABLED_CHANGED");
    			i.putExtra("enabled", enabled);
    			appContext.sendBroadcast(i);
    		}
    		lastEnabled = enabled;
    	}		
		return enabled;
	}

	static {
		MOBILE_DATA_URI = Settings.Secure.getUriFor("mobile_data");
	}

    public final class SettingObserver extends ContentObserver {
    	public SettingObserver(final Handler uiHandler) {
            super(uiHandler);
    	}
    	@Override public final void onChange(boolean selfChange) {
    		super.onChange(selfChange);
    		// The selfChange flag isn't used; the setting is re-read to learn the new value.
    		readDataEnabled(appContext);    		
    	}
	}
    
    /** The Application Context. */
    private Context appContext;
    /** Null if N/A. */
    public ContentResolver resolver;
    /** Null if N/A. */
    public SettingObserver observer;
    /** Null if N/A. */
    private PollingThread pollingThread;
    
	public DataEnabledWatcher(final Context context) {
        this.appContext = context.getApplicationContext();
        
    	// Initialize from setting known last state
        lastEnabled = null;
        // lastEnabled is static and was just cleared, so a known initial value is broadcast at
        // once.
        readDataEnabled(context);
        
        observer = null;
        pollingThread = null;

        // On CyanogenMod with SDK 21+ the setting is polled instead of observed.
        if (Compat.isCyanogenMod(context) && SdkFlags.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
        	pollingThread = new PollingThread();
        	pollingThread.start();
        }
        else {
        	this.resolver = context.getContentResolver();
        	// new Handler() binds to the calling thread's Looper, so onChange runs on that thread.
        	observer = new SettingObserver(new Handler());
            if (observer != null) {
        		resolver.registerContentObserver(MOBILE_DATA_URI, false, observer);
        	}        	
        }
	}

	/** When a toggle is launched by any means, this method should be called as
	 * the toggle is likely to take some time to be performed (asynchronously),
	 * while we want to know as soon as the new value is visible.
	 * This change isn't performed in the calling Thread but the PollingThread
	 * instance.
	 * Polling stops when state is reached. Similarly polling stops after a fixed timeout.
	 */
	public final void waitForState(final boolean targetState) {
		
		// In observer mode there is no polling thread and this does nothing.
		if (pollingThread != null) {
			pollingThread.startPollData(targetState);
		}
	}
	
	/** Code running in polling mode: regularly reads the actual mobile data state. */ 
	private final class PollingThread extends Thread {
						
		Object lock = new Object();
		Boolean targetState;
		/** Polling interval in ms. */
		long pollInterval;
		/** Time at which fast polling automatically stops (0 if no timeout). */
		long timeoutAt;
		
		/**
		 * Loops forever, reading every pollInterval: 5 s normally, 100 ms while a target is
		 * pending, reverting to normal once the target is seen or the 10 s timeout passes.
		 */
		@Override
		public final void run() {		
			Boolean state;
			resetPolling();
			while (true) {			
				state = readDataEnabled(appContext);
				synchronized (lock) {
					// Checked under lock because startPollData changes these fields from another
					// thread.
					if (targetState != null && state == targetState) {
						if (Log.isLoggable("3gw.DataEnabledWatcher", Log.DEBUG)) {
							Log.d("3gw.DataEnabledWatcher", String.format("Target enable state (%s) reached", state));
						}
						resetPolling();
					}
					else if (timeoutAt > 0 && System.currentTimeMillis() > timeoutAt) {
						if (Log.isLoggable("3gw.DataEnabledWatcher", Log.DEBUG)) {
							Log.d("3gw.DataEnabledWatcher",
									String.format("Timeout waiting for target enable state (%s)", state));
						}
						resetPolling();
					}
				}
				
				try {
					// The interrupt() from startPollData ends this sleep early so the next read
					// uses the fast interval at once.
					Thread.sleep(pollInterval);
				} catch (final InterruptedException ex) {
				}
			}
		}
		
		private void resetPolling() {
			synchronized (lock) {
				pollInterval = 5000L;
				timeoutAt = 0;
				targetState = null;
				if (Log.isLoggable("3gw.DataEnabledWatcher", Log.DEBUG)) {
					Log.d("3gw.DataEnabledWatcher", "Polling mode reset to normal.");
				}
			}
		}

		/** Request the polling thread to start polling data waiting for target enable state.
		 * The polling thread will automatically revert data polling to its normal mode when:<ul>
		 * <li>Provided state is reached.
		 * <li>10 s have passed since polling started.</ul>
	 	 * @param targetEnabled Target enable state. */
		public final void startPollData(final boolean targetEnabled) {
			if (Log.isLoggable("3gw.DataEnabledWatcher", Log.DEBUG)) {
				Log.d("3gw.DataEnabledWatcher",
						String.format("Waiting for target enable state %s (with timeout=%d ms)",
									targetEnabled, 10000L));
			}			
			synchronized (lock) {
				targetState = targetEnabled;
				pollInterval = 100L;
				// A request at t=1,000 ms polls every 100 ms until the state is seen or t=11,000
				// ms is passed.
				timeoutAt = System.currentTimeMillis() + 10000L;
			}
			// Force state check right now
			interrupt();
		}
	}	
	
}
