/*
 * Finds the per-uid rx/tx byte counter methods of android.net.TrafficStats by reflection, once,
 * when the class loads. Each instance then decides whether it is available, from SDK flags and
 * from whether that lookup succeeded. getUsage returns null when the source is unavailable.
 * Otherwise it reads both counters and maps the platform's UNSUPPORTED value to -1. A failure
 * while invoking a counter is rethrown as a LoggedException.
 */
package net.cyronor.android.g3watchdog.net;

import android.util.Log;

import java.lang.reflect.Method;

import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.error.LoggedException;

/**
 * Access to Android class <code>android.net.TrafficStats</code> (through reflection) to read apps data usage.
 */
public final class TrafficStatsSource implements UsageSource {

    //----------------------------------------------------------------------- STATIC ATTRIBUTES

    /**
     * This source's name.
     *
     */
    public static String name = "TrafficStatsApi";

    /**
     * Methods <code>TrafficStats.getUidRxBytes(int)/.getUidTxBytes(int)</code>, accessed through
     * reflection. Set to <code>null</code> if they can't be found, in which case
     * {@link #available} is <code>false</code>.
     *
     */
    private static Method rxBytesMethod, txBytesMethod;

    /**
     * Value of constant <code>TrafficStats.UNSUPPORTED</code>, converted to -1 when returned by
     * <code>TrafficStats.getUidRxBytes()/TrafficStats.getUidTxBytes()</code>.
     */
    private static int unsupported;

    //------------------------------------------------------------------------ CLASS INITIALIZER

    /**
     * Static initialization to retrieve reflected methods references.
     */
    static {
        // Any exception from the class, method or field lookup lands in the catch, so a partial
        // lookup can never leave just one method set.
        try {
            Class<?> tsClass = Class.forName("android.net.TrafficStats");
            rxBytesMethod = tsClass.getMethod("getUidRxBytes", new Class[]{Integer.TYPE});
            txBytesMethod = tsClass.getMethod("getUidTxBytes", new Class[]{Integer.TYPE});
            unsupported = tsClass.getField("UNSUPPORTED").getInt(null);
        } catch (Exception t) {
            rxBytesMethod = txBytesMethod = null;
            // Nulling both methods is what makes every instance report itself unavailable.
            unsupported = -1;
        }
    }

    //--------------------------------------------------------------------- PRIVATE ATTRIBUTES

    /**
     * Is this source available ?
     *
     */
    private boolean available;

    //============================================================================ CONSTRUCTORS

    public TrafficStatsSource() {
        // Computed per instance, but the method references it checks are static, so every instance
        // gets the same answer.
        available = !SdkFlags.isBeforeFroyo
                && !SdkFlags.isNougat
                && rxBytesMethod != null
                && txBytesMethod != null;
        if (Log.isLoggable("3gw.TrafficStatsApi", Log.DEBUG))
            Log.d("3gw.TrafficStatsApi", String.format(
                    "Android TrafficStats API methods %s", available ? "available" : "not available"));
    }

    //================================================================================== METHODS

    //------------------------------------------------------------------------- UsageSource IMPL

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean isAvailable() {
        return available;
    }

    @Override
    public final boolean isSupported() {
        // Always true here, so UsageSourceManager's filter on this source depends only on
        // isAvailable.
        return true;
    }

    @Override
    public final long[] getUsage(int appUid) {
        long[] result;
        // Null follows the UsageSource contract for an unavailable source; callers must test for
        // it.
        if (!available) {
            result = null;
        } else {
            long rx = readRxBytes(appUid);
            long tx = readTxBytes(appUid);
            // Each counter is mapped on its own: if rx equals unsupported and tx is 5000, the
            // result is {-1, 5000}.
            result = new long[]{rx == unsupported ? -1 : rx, tx == unsupported ? -1 : tx};
        }
        return result;
    }

    //----------------------------------------------------------------------- PRIVATE METHODS

    private static long readRxBytes(int uid) {
        try {
            // The invoke target is null because the reflected method is static; the uid is
            // autoboxed and the Long result unboxed.
            return (Long) rxBytesMethod.invoke(null, uid);
        } catch (Exception e) {
            // The failure is rethrown unchecked, so getUsage propagates it rather than returning
            // null.
            throw new LoggedException(e, "3gw.TrafficStatsApi", "Can't invoke getUidRxBytes with arg appUid=%d", uid);
        }
    }

    private static long readTxBytes(int uid) {
        try {
            return (Long) txBytesMethod.invoke(null, uid);
        } catch (Exception e) {
            throw new LoggedException(e, "3gw.TrafficStatsApi", "Can't invoke getUidTxBytes with arg appUid=%d", uid);
        }
    }
}
