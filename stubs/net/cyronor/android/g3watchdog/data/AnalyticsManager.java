// Stand-in for the analytics upload manager (analytics service not in this project): one plain instance, made when the app creates its collector; it uploads nothing.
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

    private static AnalyticsManager instance;

    private AnalyticsManager() {
    }

    /** Makes the manager of a newly created collector, with the application context. */
    static synchronized void create(final Context context, final AnalyticsCollector collector) {
        instance = new AnalyticsManager();
        instance.context = context.getApplicationContext();
        instance.collector = collector;
        instance.pendingStats = new PendingStats();
    }

    /** Returns the manager, or null before the app created its collector. */
    public static synchronized AnalyticsManager peekInstance() {
        return instance;
    }

    /** Returns the manager. @throws IllegalStateException before the app created its collector. */
    public static AnalyticsManager requireInstance() {
        final AnalyticsManager manager = peekInstance();
        if (manager == null) {
            throw new IllegalStateException("no analytics collector created yet");
        }
        return manager;
    }

    /** Would schedule the upload of the collected statistics; nothing is collected. */
    public void scheduleUpload() {
        Log.d(TAG, "scheduleUpload: nothing to upload");
    }
}
