package net.cyronor.android.g3watchdog.appusage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.net.NetTypes;
import net.cyronor.android.g3watchdog.net.NetworkStatsAdapter;
import net.cyronor.android.g3watchdog.util.TimeChangeDetector;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Manager for per-app usage counters of the current day, kept for each tracked network type and
 * persisted through {@link AppXxLastNsDayDao}.
 */
@SuppressLint("UseSparseArrays")
@TargetApi(Build.VERSION_CODES.M)
public final class AppXxLastNsDayMgr
        implements AppUsageManager.AppUsageListener, TimeChangeDetector.TimeChangeListener {

    /** Periods for which counters are kept. */
    private static final int[] NETWORK_TYPES = {0, 1, 6};

    /**
     * -1 marks unknown; this one instance is stored for every failed fetch.
     */
    public static final UsageCounts EMPTY = new UsageCounts(-1L, -1L);

    private static AppXxLastNsDayMgr instance = null;

    /** Creates the singleton on first call; later calls return the existing one. */
    public static synchronized AppXxLastNsDayMgr create(Context context,
            AppUsageManager appUsage, TimeChangeDetector timeChgDetector) {
        // Later calls ignore their arguments and return the first instance.
        if(instance == null) instance = new AppXxLastNsDayMgr(context, appUsage,
                timeChgDetector);
        return instance;
    }
    public static synchronized AppXxLastNsDayMgr getInstance() {
        if(instance == null) throw new LoggedException("3gw.AppXxLastNsDayMgr",
                "Can't get AppXxLastNsDayMgr singleton:   not created yet.");
        return instance;
    }

    private AppXxLastNsDayDao dao;
    /** Counters by network type, then by app uid. Each time they are updated, they must be saved into the DAO. */
    private Map<Integer,Map<Integer,UsageCounts>> counts;

    /** Start of the day the counters belong to. */
    private long currentDay;

    private SampleMemCache memCache;
    private NetworkStatsAdapter trafficFetcher;
    private Context appContext;
    private AppUsageManager appUsage;

    private AppXxLastNsDayMgr(Context context,
            AppUsageManager appUsage, TimeChangeDetector timeChgDetector) {
        this.appContext = context.getApplicationContext();
        this.appUsage = appUsage;
        this.trafficFetcher = new NetworkStatsAdapter(context);
        this.memCache = new SampleMemCache();
        dao = AppXxLastNsDayDao.getInstance(context);

        // Load counters of the current day
        currentDay = Util.startOfDayMillis(System.currentTimeMillis());
        // Keeps whatever network types were saved for today, which may differ from NETWORK_TYPES.
        counts = dao.loadDay(currentDay);
        if(counts == null) {
            // Like no counters available
            counts = newEmptyCounts(-1L);  // = UNKNOWN
            // Persisted right away so a later load of today finds the counters.
            saveCounts();
        }

        // Register listeners
        appUsage.addListener(this, true);
        timeChgDetector.addListener(this);
    }

    /** Resets all counters to unknown. */
    public synchronized void reloadCounts() {
        // Not saved here; callers follow with saveCounts().
        counts = newEmptyCounts(-1L);  // = UNKNOWN
    }
    public synchronized void saveCounts() {
        dao.saveDay(currentDay, counts);
    }

    /** Reloads all counters from the platform, or resets them to unknown if usage access isn't available. */
    public synchronized void refresh() {
        // The outer edit makes the nested saveDay calls (reloadNetworkType, saveCounts) reach
        // storage once, at commitEdit.
        dao.beginEdit();
        try {
            if(NetworkStatsAdapter.isUsageAccessAvailable(appContext)) {
                for (Integer networkType: counts.keySet()) {
                    reloadNetworkType(networkType, true);
                }
            }
            else reloadCounts();
        }
        catch (Throwable t) {  // be tolerant
            // On failure nothing of this run is written, but in-memory counts may already be
            // partly reloaded.
            dao.cancelEdit();
            return;
        }
        saveCounts();
        dao.commitEdit();
    }
    private synchronized void reloadNetworkType(int networkType, boolean onlyIfInit) {
        dao.beginEdit();
        try {
            Map<Integer,UsageCounts> counts2 = counts.get(networkType);
            if(counts2 != null) {
                // Cleared first so apps no longer listed drop out of this network type.
                counts2.clear();

                for (AppUsageManager.AppUsageEntry entry : appUsage.listEntries()) {
                    storeSample(entry.uid, networkType);
                }
            }
        }
        catch (Throwable t) {  // be tolerant
            dao.cancelEdit();
            return;
        }
        saveCounts();
        dao.commitEdit();
    }

    /** Update current counters of an app for all network types. */
    private synchronized void reloadApp(int appUid) {
        for (int networkType: NETWORK_TYPES) {
            storeSample(appUid, networkType);
        }
    }
    // Like reloadNetworkType(), it requires a final saveCounts()
    private synchronized void storeSample(int appUid, int networkType) {
        Map<Integer,UsageCounts> counts2 = counts.get(networkType);
        if(counts2 != null) {
            long[] sample = fetchSample(appUid, networkType);
            UsageCounts sample2 = sample != null
                    ? new UsageCounts(sample[0]/*rx*/, sample[1]/*tx*/)
                    : EMPTY;
            counts2.put(appUid, sample2);
        }
    }
    /**
     * Null for a network type that isn't tracked; an app known to AppUsageManager but missing here
     * is loaded and saved on the spot.
     */
    public synchronized UsageCounts getSample(int appUid, int networkType) {
        Map<Integer,UsageCounts> counts2 = counts.get(networkType);
        UsageCounts sample;
        if(counts2 == null) sample = null;
        else {
            sample = counts2.get(appUid);
            if (sample == null) {
                AppUsageManager.AppUsageEntry e = appUsage.getEntry(appUid);
                if(e != null) {
                    // No entry yet for a known app: load it
                    onAppChanged(e, false, false);
                    sample = counts2.get(appUid);
                }
            }
        }
        return sample;
    }
    /**
     * Ignored for an untracked network type; not saved until saveCounts().
     */
    public synchronized void putSample(int appUid, int networkType, long rxBytes, long txBytes) {
        Map<Integer,UsageCounts> counts2 = counts.get(networkType);
        if(counts2 != null) counts2.put(appUid, new UsageCounts(rxBytes, txBytes));
    }

    /*  AppUsageListener */

    @Override
    public synchronized void onAppChanged(AppUsageManager.AppUsageEntry entry, boolean wasNew, boolean updateLabelOnly) {
        // A new app or a label only update does not impact counters
        if(!wasNew && !updateLabelOnly) {
            reloadApp(entry.uid);
            saveCounts();
        }
    }

    @Override
    public synchronized void onAppRemoved(int appUid) {
        // Removes the app from every network type in NETWORK_TYPES, then persists.
        removeApp(appUid);
        saveCounts();
    }

    /*  TimeChangeListener */

    @Override
    public synchronized void onTimeChanged() {
        // After a time change every counter becomes unknown (-1) and is saved.
        reloadCounts();
        saveCounts();
    }

    /** Starts new counters for the new day: zeroed when time moved forward, unknown when it moved backward. */
    @Override
    public synchronized void onDayChanged(Calendar previousDay, Calendar newDay) {
        Map<Integer,Map<Integer,UsageCounts>> newCounts;

        // Moving forward starts the new day at 0; moving backward marks it unknown (-1).
        if(newDay.after(previousDay)) {
            newCounts = newEmptyCounts(0L);
        }
        else if (newDay.before(previousDay)) {
            newCounts = newEmptyCounts(-1L);
        }
        else {
            // Same day: no need to update counters
            return;
        }
        long dayNewMsec = newDay.getTimeInMillis();

        // Saved before clearDay, which keeps only what is already stored for the new day and
        // removes every other day.
        dao.saveDay(dayNewMsec, newCounts);
        dao.clearDay(dayNewMsec);
        // Memory is switched only after the new day is persisted.
        counts = newCounts;
        currentDay = dayNewMsec;
    }

    /**
     * Fills every NETWORK_TYPES entry for the apps listed now; apps added later are filled in by
     * getSample.
     */
    private Map<Integer,Map<Integer,UsageCounts>> newEmptyCounts(long val) {
        Map<Integer,Map<Integer,UsageCounts>> newCounts = new HashMap<Integer,Map<Integer,UsageCounts>>();
        for (int networkType : NETWORK_TYPES) {
            Map<Integer, UsageCounts> m = new HashMap<Integer, UsageCounts>();
            for (AppUsageManager.AppUsageEntry entry : appUsage.listEntries()) {
                m.put(entry.uid, new UsageCounts(val, val));
            }
            newCounts.put(networkType, m);
        }
        return newCounts;
    }

    /** @param appUid App uid as reported by {@link AppUsageManager} */
    private synchronized long[] fetchSample(int appUid, int networkType) {
        // include=false, so a special uid that is not counted yields null and no sample.
        Integer uid2 = resolveKey(appUid, false);
        long[] r;
        if(uid2 == null) r = null;
        else {
            // One platform fetch per network type serves every app for about a second, e.g. one
            // query for a whole reloadNetworkType loop.
            Map<Integer,long[]> newSamples = this.memCache.getCached(networkType);
            if(newSamples == null) {
                // Without usage access nothing is fetched or cached.
                if(!NetworkStatsAdapter.isUsageAccessAvailable(appContext)) return null;
                long time = System.currentTimeMillis();
                long timeStart = Util.startOfDayMillis(time);
                long timeClose = Math.min(time, Util.nextDayStartMillis(time));
                // Covers the current day, from its start up to now.
                newSamples = trafficFetcher.getUsageByUid(networkType, timeStart, timeClose);
                if (newSamples == null) return null;
                this.memCache.putCached(networkType, newSamples, time);
            }

            // Null when the platform reported nothing for this uid.
            r = newSamples.get(uid2);
        }
        return r;
    }
    /** @param appUid App uid as reported by {@link AppUsageManager}
     * @return -5 for the special uids -120, -110 and -105 when they are counted (or include is set),
     *      null when they aren't, otherwise appUid itself */
    public Integer resolveKey(int appUid, boolean include) {
        final Integer uid2;

        // The three special uids share key -5: resolveKey(-110, true) gives -5 and
        // resolveKey(1000, false) gives 1000.
        switch(appUid) {
        case -120:
            if(include || NetTypes.includeBluetoothTethering(appContext)) uid2 = -5;
            else uid2 = null;
            break;
        case -110:
            if(include || NetTypes.includeWifiHotspotTethering(appContext)) uid2 = -5;
            else uid2 = null;
            break;
        case -105:
            if(include || NetTypes.includeUsbTethering(appContext)) uid2 = -5;
            else uid2 = null;
            break;
        default:
            uid2 = appUid;
        }
        return uid2;
    }

    private synchronized void removeApp(int appUid) {
        for (int networkType: NETWORK_TYPES) {
            removeSample(appUid, networkType);
        }
    }
    private synchronized void removeSample(int appUid, int networkType) {
        Map<Integer,UsageCounts> counts2 = counts.get(networkType);
        if(counts2 != null) {
            counts2.remove(appUid);
        }
    }

    /* Data types */

    /** Memory cache of fetched samples by network type, valid for one second. */
    private final class SampleMemCache {
        Map<Integer,CacheEntry> entries = new HashMap<Integer,CacheEntry>();

        SampleMemCache() {}

        synchronized Map<Integer,long[]> getCached(int networkType) {
            final Map<Integer,long[]> r;
            CacheEntry e = entries.get(networkType);
            if(e == null) r = null;
            // Is cached entry expired ?
            else if(System.currentTimeMillis() > e.timestamp+1000L) {
                expire(networkType);
                r = null;
            }
            else r = e.samples;
            return r;
        }

        synchronized void putCached(int networkType, Map<Integer,long[]> samples, long timestamp) {
            entries.put(networkType, new CacheEntry(samples, timestamp));
        }
        private synchronized void expire(int networkType) {
            entries.remove(networkType);
        }

        final class CacheEntry {
            Map<Integer,long[]> samples;
            long timestamp;
            CacheEntry(Map<Integer,long[]> samples, long timestamp) {
                this.samples = samples; this.timestamp = timestamp;
            }
        }
    }

    public static final class UsageCounts {
        public long rx, tx;

        /**
         * Package-private, so only this package creates counts.
         */
        UsageCounts(long rx, long tx) { this.rx = rx; this.tx = tx; }
    }
}
