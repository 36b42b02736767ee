package net.cyronor.android.g3watchdog.counters;

import android.net.ConnectivityManager;

/**
 * Received and transmitted bytes of one network type for the plan, day, week and month periods.
 */
public class PeriodCounters {

    /** Order is used by ordinal: {mobile, roaming, wifi}. */
    public enum NetworkType {
        LOCAL, ROAMING, WIFI
    }

    /** Order is used by ordinal: must stay in PLAN, DAY, WEEK, MONTH order. */
    public enum Period {
        PLAN, DAY, WEEK, MONTH
    }

    public long planRx;
    public long planTx;
    public long dayRx;
    public long dayTx;
    public long weekRx;
    public long weekTx;
    public long monthRx;
    public long monthTx;

    public PeriodCounters() {
    }

    // Array order matches getValues(); elements past index 7 are ignored.
    public PeriodCounters(long[] values) {
        planRx = values[0];
        planTx = values[1];
        dayRx = values[2];
        dayTx = values[3];
        weekRx = values[4];
        weekTx = values[5];
        monthRx = values[6];
        monthTx = values[7];
    }

    public long[] getValues() {
        return new long[]{planRx, planTx, dayRx, dayTx, weekRx, weekTx, monthRx, monthTx};
    }

    /** The NetworkStats network type that carries the traffic of the given type. */
    public static int toBearer(NetworkType type) {
        return type == NetworkType.WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
    }
}
