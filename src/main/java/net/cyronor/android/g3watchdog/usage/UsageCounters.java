/*
 * Holds paired rx and tx counters for plan, day, week, month and last, which can be serialized or
 * turned into a ten-element long array and back.
 */
package net.cyronor.android.g3watchdog.usage;

import java.io.Serializable;

public class UsageCounters implements Serializable {
    /**
     * A fixed serialVersionUID lets stored instances still deserialize after changes that keep the
     * fields compatible.
     */
    private static final long serialVersionUID = 7780763029422988925L;

    public long rxPlan;
    public long txPlan;

    public long rxDay;
    public long txDay;
    public long rxWeek;
    public long txWeek;
    public long rxMonth;
    public long txMonth;
    public long rxLast;
    public long txLast;

    public UsageCounters(long rxPlan, long txPlan, long rxDay, long txDay, long rxWeek, long txWeek, long rxMonth, long txMonth, long rxLast, long txLast) {
        this.rxPlan = rxPlan;
        this.txPlan = txPlan;
        this.rxDay = rxDay;
        this.txDay = txDay;
        this.rxWeek = rxWeek;
        this.txWeek = txWeek;
        this.rxMonth = rxMonth;
        this.txMonth = txMonth;
        this.rxLast = rxLast;
        this.txLast = txLast;
    }

    // Array order matches toLongArray()
    public UsageCounters(long[] arr) {
        // The array needs at least ten elements or indexing throws ArrayIndexOutOfBoundsException;
        // any extra elements are ignored.
        this(arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6], arr[7], arr[8], arr[9]);
    }

    public UsageCounters() {
        this(0,0,0,0,0,0,0,0,0,0);
    }

    public long[] toLongArray() {
        // Pairs run rx then tx per period; reordering here breaks the round trip through the array
        // constructor.
        return new long[]{rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, rxLast, txLast};
    }

}
