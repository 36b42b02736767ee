// Stand-in for the analytics upload manager (analytics service not in this project): no analytics service runs, so there is never an instance.
package net.cyronor.android.g3watchdog.data;

import android.content.Context;
import android.util.Log;

public final class AnalyticsManager {

    private static final String TAG = "3gw.AnalyticsManager";

    /** Receives trace messages (String.format template and arguments). */
    public interface Logger {
        void log(String fmt, Object... args);
    }

    /** Statistics waiting to be written to the collector. */
    public static final class PendingStats {
        /** Writes the pending statistics; none are ever gathered. */
        public void flush() {
            Log.d(TAG, "flush: no pending statistics");
        }
    }

    public Context context;
    public AnalyticsCollector collector;
    public PendingStats pendingStats;

    private AnalyticsManager() {
    }

    /** Returns the running manager, or null: no analytics service runs in this build. */
    public static AnalyticsManager peekInstance() {
        return null;
    }

    /** Returns the running manager. @throws IllegalStateException as none ever runs. */
    public static AnalyticsManager requireInstance() {
        final AnalyticsManager manager = peekInstance();
        if (manager == null) {
            throw new IllegalStateException("no analytics manager is running");
        }
        return manager;
    }

    /** Would schedule the upload of the collected statistics; nothing is collected. */
    public void scheduleUpload() {
        Log.d(TAG, "scheduleUpload: nothing to upload");
    }
}
