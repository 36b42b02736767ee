/*
 * Callback that receives used and free byte counts for one network type.
 */
package net.cyronor.android.g3watchdog.report;

import net.cyronor.android.g3watchdog.counters.PeriodCounters;

public interface UsageProgressListener {
  void onUsageProgress(PeriodCounters.NetworkType networkType, long usedBytes, long freeBytes);
}
