/*
 * Callbacks for usage reports: per-uid traffic deltas with adjusted totals, refresh requests, and
 * loaded traffic snapshots. Deltas and snapshots each carry a network type.
 */
package net.cyronor.android.g3watchdog.report;

import net.cyronor.android.g3watchdog.counters.PeriodCounters;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;

public interface UsageReportListener {
  void onUsageUpdated(int uid, PeriodCounters.NetworkType networkType, long rxDelta, long txDelta, long rxAdjusted, long txAdjusted);

  void refresh();

  void onSnapshotLoaded(PeriodCounters.NetworkType networkType, NetworkMonitor.TrafficUpdate trafficUpdate);
}
