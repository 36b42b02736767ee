// Stand-in for the analytics collector (analytics service not in this project): collects nothing and reports empty statistics.
package net.cyronor.android.g3watchdog.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdog.ParamsManager;

public final class AnalyticsCollector {

    private static final String TAG = "3gw.AnalyticsCollector";

    /** Guards the collector's data and configuration. */
    public static final Object LOCK = new Object();

    private static AnalyticsCollector instance;

    /** Collector configuration. */
    public static final class Config {
        public String installId;
    }

    /** Information about how app sessions are detected. */
    public static final class AsicInfo {
        /** Detection method; 0 means none (nothing is collected). */
        public int asicMethod;
    }

    /** Statistics of the current day. */
    public static final class DayStats {
        private final AsicInfo asicInfo = new AsicInfo();

        public AsicInfo getAsicInfo() {
            return asicInfo;
        }

        /** Returns the day statistics as text; empty, since nothing is collected. */
        public String serialize(final boolean complete) {
            return "";
        }
    }

    public final Config config = new Config();
    public final DayStats dayStats = new DayStats();

    private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();

    private AnalyticsCollector() {
    }

    public static synchronized AnalyticsCollector getInstance(final Context context,
            final ParamsManager params) {
        if (instance == null) {
            instance = new AnalyticsCollector();
            AnalyticsManager.create(context, instance);
        }
        return instance;
    }

    /** Adds a listener for time spent per app; no sessions are detected, so it is never called. */
    public void registerListener(final SessionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** No legacy files are kept by this collector, so there is nothing to migrate. */
    public static void migrateLegacyFiles(final Context context) {
        Log.d(TAG, "migrateLegacyFiles: nothing to migrate");
    }

    public void saveTodayData() {
        Log.d(TAG, "saveTodayData: nothing collected");
    }

    /** The configuration is kept in memory only. */
    public void saveConfig() {
        Log.d(TAG, "saveConfig: installId=" + config.installId);
    }
}
