/*
 * Stores one day of per-app, per-network-type rx/tx counters in a private SharedPreferences file,
 * as one string per day. loadDay parses that string back into nested maps keyed by app uid and
 * then network type. saveDay serialises the maps and clearDay keeps only one day's entry. Writes
 * go through a shared editor opened by beginEdit and written by the outermost commitEdit, so
 * nested edits reach storage once. All methods synchronize on the singleton returned by
 * getInstance.
 */
package net.cyronor.android.g3watchdog.appusage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.history.CounterHistory;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Dao for per-app usage counters of a day, stored as JSON in shared preferences.
 */
@SuppressLint("UseSparseArrays")
@TargetApi(Build.VERSION_CODES.M)
public final class AppXxLastNsDayDao {

    private static AppXxLastNsDayDao instance = null;

    private SharedPreferences prefs;

    /**
     * Counts the beginEdit calls still open; the editor is non-null only while this is above zero.
     */
    private int editDepth = 0;
    private SharedPreferences.Editor editor;

    public static synchronized AppXxLastNsDayDao getInstance(Context context) {
        if (instance == null) {
            instance = new AppXxLastNsDayDao(context);
        }
        return instance;
    }

    private AppXxLastNsDayDao(Context context) {
        prefs = context.getSharedPreferences("XXLAST_NS_DAY", Context.MODE_PRIVATE);
    }

    /** Returns the counters stored for the given day, or null if there are none or they can't be read. */
    public synchronized Map<Integer/*appUid*/,Map<Integer/*networkType*/,AppXxLastNsDayMgr.UsageCounts>> loadDay(long dayMsec) {
        // saveDay and clearDay derive the key the same way, so all three methods address the same
        // entry for a given day.
        final String cacheId = CounterHistory.formatDate(Util.toCalendar(dayMsec));
        final String content = prefs.getString(cacheId, null);

        Map<Integer,Map<Integer,AppXxLastNsDayMgr.UsageCounts>> r;
        if(content == null) r = null;
        else  {
            try {
                // Each JSON key is an app uid as a string, and each value is that app's counts
                // string.
                JSONObject/*<appUid:int,countsStr:String>*/ appCounts = new JSONObject(content);
                r = new HashMap<Integer,Map<Integer,AppXxLastNsDayMgr.UsageCounts>>();

                Iterator<String> appUids = appCounts.keys();
                while(appUids.hasNext()) {
                    String appUidStr = appUids.next();
                    Integer appUid = Integer.valueOf(appUidStr);
                    String countsStr = (String)appCounts.get(appUidStr);

                    Map<Integer,AppXxLastNsDayMgr.UsageCounts> r2 = new HashMap<Integer,AppXxLastNsDayMgr.UsageCounts>();
                    // Format: 'networkType[:rx,tx]|networkType[:rx,tx]|...'
                    for(String appUsageByPeriodStr: countsStr.split("\\|")) {
                        // Splitting on ':' or ',' turns "0:500,20" into three parts (type 0, rx
                        // 500, tx 20), while "1" yields a single part. Negative values such as
                        // "0:-1,-1" still split into three parts.
                        String[] parts = appUsageByPeriodStr.split("[,:]");
                        int networkType = Integer.valueOf(parts[0]);
                        long rx = 0, tx = 0;
                        // Any part count other than three reads as zero rx and tx, which is how a
                        // bare network type stored by saveDay comes back.
                        if(parts.length == 3) {
                            rx = Long.valueOf(parts[1]);
                            tx = Long.valueOf(parts[2]);
                        }
                        r2.put(networkType, new AppXxLastNsDayMgr.UsageCounts(rx, tx));
                    }
                    r.put(appUid, r2);
                }
            }
            catch(Exception e) {
                // A malformed number, a non-string value or a bad uid key all end here, and the
                // whole day is treated like a missing one.
                if (Log.isLoggable("3gw.AppXxLastNsDayDao", Log.WARN)) {
                    Log.w("3gw.AppXxLastNsDayDao",
                            String.format("load: Can't get map for day %s: %s => ignored", cacheId, e));
                }
                r = null;
            }
        }

        return r;
    }

    public synchronized void saveDay(long dayMsec, Map<Integer,Map<Integer,AppXxLastNsDayMgr.UsageCounts>> counts) {
        final String jsonStr;
        try {
            JSONObject/*<appUid:String,countsByPeriodStr:String>*/ r = new JSONObject();
            for(Integer appUid: counts.keySet()) {
                Map<Integer,AppXxLastNsDayMgr.UsageCounts> counts2 = counts.get(appUid);
                StringBuilder countsStr = new StringBuilder();
                boolean countsStartIsReached = false;
                // Counts for uid 10123 with type 0 at 500/20 and type 1 at zero serialise as
                // "0:500,20|1", in the map's iteration order.
                for(Map.Entry<Integer,AppXxLastNsDayMgr.UsageCounts> entry: counts2.entrySet()) {
                    if(countsStartIsReached) countsStr.append('|');
                    else countsStartIsReached = true;

                    Integer networkType = entry.getKey();
                    AppXxLastNsDayMgr.UsageCounts usageCounts = entry.getValue();
                    countsStr.append(networkType);
                    // Zero counts are stored as the network type alone
                    if(!(usageCounts.rx == 0 && usageCounts.tx == 0))
                        countsStr.append(":").append(usageCounts.rx).append(",").append(usageCounts.tx);
                }
                String countsStr2 = countsStr.toString();

                r.put(Integer.toString(appUid), countsStr2);
            }

            jsonStr = r.toString(2/*format friendly*/);
        }
        catch(JSONException e) {
            // Thrown before beginEdit, so a failed serialisation never leaves an edit open.
            throw new LoggedException(e, "3gw.AppXxLastNsDayDao",
                    "Can't store app xxLastNsDay: %s", e);
        }

        // If the caller already opened an edit, this write only reaches storage at the caller's
        // outermost commitEdit.
        beginEdit();
        editor.putString(CounterHistory.formatDate(Util.toCalendar(dayMsec)), jsonStr);
        commitEdit();
    }

    /** Removes all stored days except the given one. */
    public synchronized void clearDay(long dayMsec) {
        final String cacheId = CounterHistory.formatDate(Util.toCalendar(dayMsec));
        final String dayState = prefs.getString(cacheId, null);

        beginEdit();
        // SharedPreferences applies clear() before the puts of the same editor, so the kept day
        // survives the commit.
        editor.clear();
        if(dayState != null) editor.putString(cacheId, dayState);
        commitEdit();
    }

    public synchronized void beginEdit() {
        // Only the outermost beginEdit creates the editor; nested calls reuse it.
        if(editDepth == 0) editor = prefs.edit();
        editDepth++;
    }
    public synchronized void commitEdit() {
        // The depth guard makes an unmatched commit do nothing; only the call that brings the
        // depth back to zero writes.
        if(editDepth > 0 && --editDepth == 0) {
            editor.commit();  //synchronous :)
            editor = null;
        }
    }
    public synchronized void cancelEdit() {
        // Only the outermost cancel drops the editor. A nested cancel leaves its puts in the
        // shared editor, where the outer commitEdit still writes them.
        if(editDepth > 0 && --editDepth == 0) {
            editor = null;
        }
    }
}
