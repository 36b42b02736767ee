package net.cyronor.android.g3watchdog.counters;

/**
 * Period counters with the time they were last updated.
 */
public class UsageCounters2 extends PeriodCounters {

    public long lastUpdateTime;

    public UsageCounters2() {
    }

    public UsageCounters2(long[] values) {
        super(values);
    }
}
