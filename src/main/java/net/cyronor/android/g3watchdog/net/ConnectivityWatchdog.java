package net.cyronor.android.g3watchdog.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Helper to wake up periodically to check connectivity.
 */
public class ConnectivityWatchdog extends Handler implements Runnable {

    private static final String TAG = "3gw.ConnectivityDog";

    /**
     * Callback to notify client components when connectivity must be checked.
     */
    public interface ConnectivityChecker {
        void checkConnectivity(
            boolean forceRecheck,
            boolean doAutoEnableQuotaPolicyIfNeeded);
    }

    private ConnectivityChecker connectivityChecker;
    private long pollingInterval;
    private Thread thread;

    private boolean stopRequested;

    /**
     * Create a new connectivity monitor.
     * @param connectivityChecker Callback to notify when connectivity must be checked.
     * @param pollingInterval Polling interval in seconds.
     */
    public ConnectivityWatchdog(ConnectivityChecker connectivityChecker, long pollingInterval) {
        this.connectivityChecker = connectivityChecker;
        this.pollingInterval = pollingInterval;
        stopRequested = false;

        // Only one polling thread runs at a time per instance, and start and stop both act on it.
        thread = new Thread(this);
    }

    /**
     * Start the watchdog.<br>
     * Will only be started if not already started. 
     */
    public void start() {
        if (! thread.isAlive()) {
        	if (thread.getState() == Thread.State.TERMINATED) {
        		thread = new Thread(this);
        	}
        	thread.start();
        }
    }

    /**
     * Stop the watchdog if it is running.
     */
    public void stop() {
        if (this.thread.isAlive()) {
            // The flag is set before the interrupt. When the sleep is cut short, the loop sees the
            // flag and exits instead of sleeping for another interval.
            this.stopRequested = true;
            this.thread.interrupt();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Connectivity watchdog thread interrupted");
            }
        }
    }

    /** Thread main loop. */
    @Override
    public void run() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, String.format("Connectivity watchdog thread started (polling interval=%d sec)", this.pollingInterval));
        }
        
    	while (! this.stopRequested)  {
    		// The interval is in seconds: 60 sleeps 60000 ms. The first check comes only after one
    		// full interval. Posting an empty message hands the check to the handler's thread.
    		try {
    			// Wait the intended time
    			Thread.sleep(this.pollingInterval * 1000L);
    			// Force a connectivity check "as if by itself"
    			this.sendEmptyMessage(0);
    		}
    		catch (InterruptedException e) {
    			// Don't care
    		}
    	}
        this.stopRequested = false;
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Connectivity watchdog thread stopped.");
        }
    }

    /** Called on the handler's thread: check connectivity for real. */
    @Override
    public void handleMessage(Message msg) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Connectivity watchdog: time to check connectivity");
        }
        // Both flags are true, so every tick forces a recheck and allows the quota policy to be
        // auto-enabled.
        connectivityChecker.checkConnectivity(true, true);
    }
}
