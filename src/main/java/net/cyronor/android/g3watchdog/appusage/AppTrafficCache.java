package net.cyronor.android.g3watchdog.appusage;

import android.util.SparseArray;

import net.cyronor.android.g3watchdog.net.UsageSource;

/**
 * Cache of the last fetched mobile and wifi usage of each known app.
 */
public final class AppTrafficCache implements AppUsageManager.AppUsageListener {

    private AppUsageManager appUsage;
    private UsageSource netTraffic;

    private SparseArray<UsageSnapshot> snapshots;

    public AppTrafficCache(AppUsageManager appUsage, UsageSource netTraffic) {
        this.appUsage = appUsage;
        this.netTraffic = netTraffic;

        // Initial capacity is the current number of entries plus headroom for new apps.
        snapshots = new SparseArray<UsageSnapshot>(appUsage.listEntries().size() + 10);
        refresh();

        appUsage.addListener(this, true);
    }

    /**
     * Refresh cache by asking platform for current usage of each known app.
     */
    public void refresh() {
        for (AppUsageManager.AppUsageEntry entry : appUsage.listEntries()) {
            loadUid(entry.uid);
        }
    }

    private void loadUid(int uid) {
        // -1 marks unknown; it is kept for non-positive uids and when the source returns null.
        long rx = -1L;
        long tx = -1L;
        // Special (non-positive) uids are stored as unknown
        if (uid > 0) {
            final long[] usage = netTraffic.getUsage(uid);
            if (usage != null) {
                // usage[0] is received bytes and usage[1] is sent bytes.
                rx = usage[0];
                tx = usage[1];
            }
        }
        // Replaces any earlier snapshot for this uid.
        snapshots.put(uid, new UsageSnapshot(rx, tx));
    }

    public UsageSnapshot getSnapshot(int uid) {
        // Null for a uid never loaded or already removed.
        return snapshots.get(uid);
    }

    /* Interface AppUsageListener */

    @Override
    public void onAppChanged(AppUsageManager.AppUsageEntry appInfo, boolean wasNew, boolean updateLabelOnly) {
        loadUid(appInfo.uid);
    }

    @Override
    public void onAppRemoved(int appUid) {
        snapshots.delete(appUid);
    }

    /* class UsageSnapshot */

    /** Received and sent bytes of an app, -1 when unknown. */
    public static final class UsageSnapshot {
        public long rxBytes, txBytes;
        UsageSnapshot(long rxBytes, long txBytes) {
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }
    }
}
