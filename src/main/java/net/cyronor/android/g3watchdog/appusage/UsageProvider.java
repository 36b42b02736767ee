package net.cyronor.android.g3watchdog.appusage;

import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;

/**
 * Implemented by sources reporting an app's counters for one period and network type.
 */
public interface UsageProvider {
    /**
     * Get usage counters of an app.
     * @param uid app UID
     * @param period period
     * @param target network type
     * @return usage counters
     */
    long[] getUsage(int uid, Period period, NetworkType target);
}
