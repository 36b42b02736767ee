package net.cyronor.android.g3watchdog.report;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.net.NetTypes;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.net.NetworkMonitor.TrafficUpdate;
import net.cyronor.android.g3watchdog.net.NetworkStatsAdapter;
import net.cyronor.android.g3watchdog.net.TetherTracker;
import net.cyronor.android.g3watchdog.net.UsageSource;
import net.cyronor.android.g3watchdog.net.UsageSourceManager;
import net.cyronor.android.g3watchdog.service.NetMonitorService.ConnectionState;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.counters.PeriodCounters;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.appusage.AppTrafficCache;
import net.cyronor.android.g3watchdog.appusage.AppTrafficCache.UsageSnapshot;
import net.cyronor.android.g3watchdog.appusage.AppUsage;
import net.cyronor.android.g3watchdog.appusage.AppUsageManager;
import net.cyronor.android.g3watchdog.appusage.AppXxLastNsDayMgr;
import net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater;
import net.cyronor.android.g3watchdog.appusage.UsageProvider;
import net.cyronor.android.g3watchdog.util.TimeChangeDetectorImpl;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Applications data usage updater.
 * <p>
 * Reads snapshots of per-application data counters, computes delta usage and notifies
 * the registered usage report listeners.
 * <p>
 * Pseudo-application uids -120, -110 and -105 stand for counters read from tethering interfaces.
 */

@TargetApi(Build.VERSION_CODES.FROYO)
@SuppressLint("UseSparseArrays")
public final class AppUsageUpdater
        implements TetherTracker.TetherListener, ListenerRegistrar {

	private static final String TAG = "3gw.AppUsageUpdater";

    /**
     * Singleton
     */
    private static AppUsageUpdater instance;

    /**
     * Cached value
     */
    private static Boolean hasStatsSource = null;

    //-------------------------- Members --------------------------

    private AppUsageManager usageDatabase;
    private Context appContext;
    /**
     * {@link UsageSourceManager} provides an ordered list of installed sources, the best source first.
     */
    private List<UsageSource> sources; // ordered set of usage sources, best source first
    UsageSource activeSource; // source currently used
    public boolean usingMemorizedSource;

    /**
     * Vintage counters
     */
    private AppTrafficCache vintageCounters;
    private AppXxLastNsDayMgr nsTracker;
    private Boolean previouslyHadNetStats;
    private List<WeakReference<UsageReportListener>> listeners;

    private TetherTracker connectivityMonitor;

    public UsageProvider counterAdjuster;

    private SettingsManager settings;


    //-------------------------- Methods --------------------------

    /**
     * Creates singleton instance lazily.
     */
    public static synchronized AppUsageUpdater getInstance(Context context)
    {
        if (instance == null)
            instance = new AppUsageUpdater(context);
        return instance;
    }

    /**
     * See {@link UsageMode}
     */
    private static int getUsageMode(Context context) {

    	int mode = UsageMode.NONE;
    	
    	// Below FROYO the mode stays NONE. Before M only a legacy source helps. On M, usage access
    	// is preferred over a legacy source. From N on, NetworkStats is always used, with or
    	// without usage access.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

            // The source check runs once per process and the result is cached in a static, so
            // sources installed later are not seen.
            if(hasStatsSource == null) {
                UsageSourceManager sourceMgr = UsageSourceManager.getInstance(context);
                hasStatsSource = ! sourceMgr.sources.isEmpty();
            }

	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		        if(hasStatsSource) {
		            mode = UsageMode.LEGACY_MOBILE;
		        }
	    	}
	    	else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
		    	if (NetworkStatsAdapter.hasUsageAccess(context)) {
		    		mode = UsageMode.NETWORK_STATS_WIFI;
				} else if(hasStatsSource) {
		            mode = UsageMode.LEGACY_MOBILE;
				}
			}
	    	else {
	    		mode = NetworkStatsAdapter.hasUsageAccess(context) ? 
						UsageMode.NETWORK_STATS_WIFI :
						UsageMode.NETWORK_STATS_MOBILE;
			}
        }
        
        return mode;
    } 

    /**
     * Report whether app usage report can be used at all.
     */
    public static boolean isAvailable(Context appContext)
    {
    	return getUsageMode(appContext) != UsageMode.NONE;
    }

    /**
     * Report whether the usage mode is {@link UsageMode#NETWORK_STATS_WIFI} or {@link UsageMode#LEGACY_MOBILE}.
     */
    public static boolean hasMobileUsage(Context appContext)
    {
    	int usageMode = getUsageMode(appContext);
    	return (usageMode == UsageMode.NETWORK_STATS_WIFI || usageMode == UsageMode.LEGACY_MOBILE);
    }

    /**
     * Report whether the usage mode is {@link UsageMode#NETWORK_STATS_MOBILE}.
     */
    public static boolean usesNetworkStats(Context appContext)
    {
    	return getUsageMode(appContext) == UsageMode.NETWORK_STATS_MOBILE;
    }

    /**
     * Throws when no usage mode is available; getInstance then leaves the singleton null, so a
     * later call tries again.
     */
    private AppUsageUpdater(Context context)
    {
        // Early check
        if (!isAvailable(context))
            throw new LoggedException("3gw.AppUsageUpdater",
                "Application data usage counting is not available on your device");

        appContext = context.getApplicationContext();
        counterAdjuster = null;
        settings = SettingsManager.getInstance(appContext);
        usageDatabase = AppUsageManager.getInstance(appContext);
        selectSource();

        vintageCounters = activeSource != null ? new AppTrafficCache(usageDatabase, activeSource) : null;
        previouslyHadNetStats = null;
        if(NetworkStatsAdapter.isSupported()) {
            NetworkMonitor netMonitor = NetworkMonitor.peekInstance();
            nsTracker = AppXxLastNsDayMgr.create(appContext, usageDatabase,netMonitor != null ? netMonitor.timeChangeDetector : TimeChangeDetectorImpl.getInstance(appContext));
        } else {
            nsTracker = null;
        }
        
        // A list of WeakReferences pointing to usage report listeners that should be notified
        // after Uba data update. Note that we don't use a WeakHashMap here because we want
        // an ordered list, but garbage-collected entries will be removed as soon as possible.
        listeners = new ArrayList<WeakReference<UsageReportListener>>();

        // Keep a tab on tether state
        connectivityMonitor = TetherTracker.getInstance(appContext);
        // The tracker's list is shared, so this instance is added only once and receives each
        // tether callback once.
        if (connectivityMonitor.listeners.indexOf(this) == -1) {
            connectivityMonitor.listeners.add(this);
        }
        connectivityMonitor.getState();
    }

    /**
     * Select a usage source, usually the default source, but that can be user forced.
     */
    public void selectSource() {

        activeSource = null;
        usingMemorizedSource = false;

        // Get best source
        sources = UsageSourceManager.getInstance(appContext).sources;
        if(! sources.isEmpty()) {
            // Use best active source by default
            activeSource = sources.get(0);

            // Check for memorized user-selected source
            String memorisedSourceName = SettingsManager.getUbaAltStatsSourceId();
            // A memorized source only matters when it differs from the best one. A name that is no
            // longer installed is removed from the settings and the best source is kept.
            if(memorisedSourceName != null && ! memorisedSourceName.equals(activeSource.getName())) {
                for (UsageSource source : sources) {
                    if (source.getName().equals(memorisedSourceName)) {
                        activeSource = source;
                        usingMemorizedSource = true;
                        break;
                    }
                }
                if(! usingMemorizedSource) {
                    // Not found => delete
                    SettingsManager.remove("ubaAltStatsSourceId");
                    if(Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, "Invalid memorized UBA stats source => deleted");
                }
            }

            String sourceName = activeSource.getName();

            // Log Source via Crashlytics
            Crashlytics.setString("Net.usageByAppStatsSource", sourceName);

            if(Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, String.format("Using %s to collect usage by application numbers", sourceName));
        }
    }

	/**
	 * Returns the second-best source, or null when fewer than two are installed.
	 */
	public UsageSource getFallbackSource() {
		
		if(sources.size() < 2) {
			return null;
		} else {
			return sources.get(1);
		}
	}

    /**
     * Lets the vintage and xxLast counter trackers store their data.
     */
    synchronized public void release() {

        // UBA vintage counters
        if(vintageCounters != null) {
            vintageCounters.refresh();
        }

        // xxLast counters
        if(nsTracker != null) {
            nsTracker.refresh();
        }
    }

    /**
     * Register a usage report listener.
     */
    @Override
    public boolean register(UsageReportListener listener) {

        // Listeners are compared by identity; registering the same object twice returns false and
        // adds nothing.
        boolean added = true;

        // Remove all garbage-collected listeners first
        pruneListeners();

        // Add an entry for this listener, if not already there
        synchronized(listeners) {
            for(WeakReference<UsageReportListener> ref : listeners)
                if(ref.get() == listener) {
                    // Already registered
                    added = false;
                    break;
                }

            if(added) {
                listeners.add(new WeakReference<UsageReportListener>(listener));
            }
        }

        return added;
    }

    /**
     * Remove all garbage-collected/dangling listeners.
     */
    private void pruneListeners() {

        synchronized(listeners) {
            Iterator<WeakReference<UsageReportListener>> iter = listeners.iterator();
            while(iter.hasNext()) {
                WeakReference<UsageReportListener> ref = iter.next();
                if(ref.get() == null)
                    iter.remove();
            }
        }
    }

    /**
     * Main entry point of this class.
     * <p> Reads a current snapshot of per-application data usage numbers, compute delta usage
     * since last snapshot, and update usage per application accordingly.
     * <p> Notify listeners: before the update, after each usage update, after completion of all updates.
     */
    public synchronized void updateUsages(NetworkStatsAdapter nsAdapter,
                                          boolean checkPstPeriod, ConnectionState previousSnapshot,
                                          ConnectionState currentSnapshot, TrafficUpdate currentUpdate,
                                          boolean alternateBillingCurrently) {

        Crashlytics.setString("Net.usageByAppSource",
                (NetworkStatsAdapter.isUsageAccessAvailable(appContext) ? "Android 6+ NetworkStats" :
                        activeSource != null ? activeSource.getName() : "None"));

        // Determine the bearer the usage is counted on
        NetworkType bearer;
        boolean prevConnected = NetworkMonitor.isConnectedState(previousSnapshot);
        boolean curConnected = NetworkMonitor.isConnectedState(currentSnapshot);
        boolean roamingCounted = NetTypes.isRoamingCounting(appContext) && !alternateBillingCurrently;
        // Both branches pick the same way, so only curConnected decides: connected counts as
        // ROAMING or LOCAL according to roamingCounted, otherwise WIFI.
        if(prevConnected) {
            if(curConnected)
                bearer = roamingCounted ? NetworkType.ROAMING : NetworkType.LOCAL;
            else
                bearer = NetworkType.WIFI;
        } else {
            if(curConnected)
                bearer = roamingCounted ? NetworkType.ROAMING : NetworkType.LOCAL;
            else
                bearer = NetworkType.WIFI;
        }

        boolean tetherRoaming = NetTypes.isRoamingCounting(appContext) && !alternateBillingCurrently;
        boolean tetherOnMobile = NetTypes.isRoamingPossible(appContext);

        // Retrieve previous day snapshot
        NetworkMonitor netMgr = NetworkMonitor.getInstance();

        StdAppUsageUpdater globalUsageMgr = StdAppUsageUpdater.getInstance();

        List<AppUsage> activeApps = globalUsageMgr.listActiveApps(bearer,
                PeriodCounters.Period.DAY);

        long sumTotalDayRx = 0, sumTotalDayTx = 0;

        for (AppUsage appUsage : activeApps) {

            // Skip aggregated total also stored under a "virtual" uid
            if (appUsage.uid == -100)
                continue;

            long[] dayUsage = appUsage
                    .getPeriodValues(PeriodCounters.Period.DAY, bearer);

            sumTotalDayRx += dayUsage[0];
            sumTotalDayTx = dayUsage[1] + sumTotalDayTx;
        }

        // Day remaining is the bearer's day counter minus what the active apps already recorded
        // today. It can be negative. It caps the legacy deltas during scaling.
        long dayRemainingRx, dayRemainingTx;

        if (bearer == NetworkType.LOCAL) {

            PeriodCounters mobileCounters = netMgr.mobileCounters;
            dayRemainingRx = mobileCounters.dayRx - sumTotalDayRx;
            dayRemainingTx = mobileCounters.dayTx - sumTotalDayTx;

        } else if (bearer == NetworkType.ROAMING) {

            PeriodCounters roamingCounters = netMgr.roamingCounters;
            dayRemainingRx = roamingCounters.dayRx - sumTotalDayRx;
            dayRemainingTx = roamingCounters.dayTx - sumTotalDayTx;

        } else { // NetworkType.WIFI

            PeriodCounters wifiCounters = netMgr.wifiCounters;
            dayRemainingRx = wifiCounters.dayRx - sumTotalDayRx;
            dayRemainingTx = wifiCounters.dayTx - sumTotalDayTx;
        }

        // Ask to refresh tether interfaces
        connectivityMonitor.getState();

        // Notify listeners
        synchronized (listeners) {
            for (WeakReference<UsageReportListener> ref : listeners) {

                UsageReportListener l = ref.get();
                // Each listener runs in its own try, so one failing listener does not stop the
                // others or the update.
                if (l != null)
                    try {
                        l.onSnapshotLoaded(bearer, currentUpdate);
                    } catch (Exception e) {
                        // Trap any exception, otherwise compromising Uba subsystem
                        if (Log.isLoggable(TAG, Log.DEBUG))
                            Log.d(TAG,
                                    "Unable to invoke data usage listener onPreAppUsagesUpdated() => ignored.");
                    }
            }
        }

        // A map to hold Rx and Tx deltas and register them once the subsequent scaling has taken place
        Map<Integer, AppUsageDelta> deltas = new HashMap<Integer, AppUsageDelta>();

        // Maps filled with apps for which delta usage exceeds the day remaining numbers
        Map<Integer, Long> rxDeltasGtThanRemaining = new HashMap<>();
        Map<Integer, Long> txDeltasGtThanRemaining = new HashMap<>();
        long sumTxDeltasGtThanRemaining = 0;

        // Roaming stats are only fetched when checkPstPeriod is set and the bearer is LOCAL or
        // ROAMING.
        boolean mustQueryRoaming = checkPstPeriod && (bearer == NetworkType.LOCAL || bearer == NetworkType.ROAMING);

        boolean useNetStats = nsAdapter != null;
        Map<Integer, long[]> roamingUsageMap;
        Map<Integer, long[]> mobileUsageMap;
        int nsTagId;
        if (useNetStats) {

            nsTagId = PeriodCounters.toBearer(bearer);

            // A new day restarts the day totals, so the xxLast references start again from 0
            TimeChangeDetectorImpl.getInstance(appContext).checkDayChanged();

            // Determine period start/end timestamps before querying network stats
            long startTimeMillis = Util.startOfDayMillis(currentUpdate.timestamp);
            // The query window starts at the start of the update's day and never runs past the
            // next day's start, so the map holds day totals and deltas are differences between
            // successive day totals.
            long endTimeMillis = Math.min(currentUpdate.timestamp, Util.nextDayStartMillis(startTimeMillis));

            // Query to obtain per-application network stats
            if (nsAdapter.updateAvailability(appContext, nsTagId)) {
                mobileUsageMap = nsAdapter.getUsageByUid(nsTagId, startTimeMillis, endTimeMillis);
            } else {
                mobileUsageMap = null;
            }

            // Also pre-load roaming stats
            if (mustQueryRoaming && nsAdapter.updateAvailability(appContext, 6)) {
                roamingUsageMap = nsAdapter.getUsageByUid(6, startTimeMillis, endTimeMillis);
            } else {
                roamingUsageMap = null;
            }
        } else {
            roamingUsageMap = null;
            mobileUsageMap = null;
            nsTagId = -1;
        }

        boolean sharedKeySeen = false;
        long sumRxDeltasGtThanRemaining = 0;
        long accumTxDelta = 0;
        long accumRxDelta = 0;

        for (AppUsageManager.AppUsageEntry entry : usageDatabase.listEntries()) {

            int uid = entry.uid;
            Integer uidOrTag = uid;

            // Index 2 is 1 when the counters came from a tethering interface; computeUbaDeltas
            // then swaps rx and tx.
            long[] rawCounters = getCounters(uid);

            long rxRawCurrentRef = rawCounters[0], txRawCurrentRef = rawCounters[1];
            boolean fromInterface = (rawCounters[2] != 0);

            NetworkType appBearer;
            // Wifi tethering (-110) on a mobile-capable setup is counted on the mobile bearer
            // instead of the global one.
            if (uid == -110 && tetherOnMobile) {
                appBearer = tetherRoaming ? NetworkType.ROAMING : NetworkType.LOCAL;
            } else {
                appBearer = bearer;
            }

            long[] appDeltas = null;
            long roamingRawTxCurrentRef = -1L;
            long nsRawRxCurrentRef;
            long nsRawTxCurrentRef;
            long roamingRawRxCurrentRef;
            boolean adjustable;

            // Usage by app: Android 6+ NetworkStats
            if (useNetStats && mobileUsageMap != null) {

                uidOrTag = nsTracker.resolveKey(uid, true);
                long[] nsDeltas = computeNsDeltas(nsTagId, uid, uidOrTag.intValue(), mobileUsageMap);

                // Keep current reference values for xxLast NetStats tracking
                nsRawRxCurrentRef = nsDeltas[2];
                nsRawTxCurrentRef = nsDeltas[3];
                // NetStats deltas are used only when both references differ from -1; roaming is
                // added on top only under the same condition.
                if (nsRawRxCurrentRef != -1L && nsRawTxCurrentRef != -1L) {

                    appDeltas = new long[] { nsDeltas[0], nsDeltas[1] };

                    if (mustQueryRoaming && roamingUsageMap != null) {
                    	long[] roamingDeltas = computeNsDeltas(6, uid, uidOrTag.intValue(), roamingUsageMap);
                    	roamingRawRxCurrentRef = roamingDeltas[2];
                    	roamingRawTxCurrentRef = roamingDeltas[3];
                    	if (roamingRawRxCurrentRef != -1L && roamingRawTxCurrentRef != -1L) {
                        	// Accumulate local and roaming usage
                            appDeltas = new long[] { roamingDeltas[0] + appDeltas[0], appDeltas[1] + roamingDeltas[1] };
						}
					} else {
                        roamingRawRxCurrentRef = -1L;
                    }
                } else {
                    roamingRawRxCurrentRef = -1L;
                }

                if (uidOrTag.intValue() == -5) {
                    // Key -5 is shared: its usage is only counted for one app
                    if (!sharedKeySeen && nsTracker.resolveKey(uid, false) != null) {
                        sharedKeySeen = true;
                        adjustable = true;
                    } else {
                        // The zero array is non-null, so the entry still counts as NetStats usage
                        // and does not fall back to the vintage counters. Only indexes 0 and 1 are
                        // read from it.
                        appDeltas = new long[] { 0, 0, 0, 0 };
                        adjustable = false;
                    }
                } else {
                    adjustable = true;
                }
            } else {
                roamingRawRxCurrentRef = -1L;
                nsRawTxCurrentRef = -1L;
                nsRawRxCurrentRef = -1L;
                appDeltas = null;
                adjustable = true;
            }

            // A null appDeltas means NetStats gave nothing usable for this app, so the vintage
            // counters supply the deltas.
            boolean obtainedNsUsage = appDeltas != null;
            if (!obtainedNsUsage) {
                // Usage by app: vintage counters
                appDeltas = computeUbaDeltas(uid, rxRawCurrentRef,
                        txRawCurrentRef, fromInterface);
            }

            long rxDelta = appDeltas[0];
            long txDelta = appDeltas[1];

            boolean doNotAdjust = netMgr.isOptionEnabled(appBearer == NetworkType.WIFI ? "nsDoNotAdjustWifiDayCounter"
                    : "nsDoNotAdjustMobileDayCounter");

            // Adjustment applies only to NetStats usage, for adjustable keys, when the matching
            // option does not disable it and a counterAdjuster is set.
            if (obtainedNsUsage && adjustable && !doNotAdjust && counterAdjuster != null) {

                long[] dayUsage = counterAdjuster.getUsage(uid,
                        PeriodCounters.Period.DAY, appBearer);

                if (dayUsage != null) {
                    long dayRx = dayUsage[0];
                    long dayTx = dayUsage[1];

                    // Add the usage of the paired mobile bearer
                    NetworkType counterpartBearer;
                    // The counterpart of LOCAL is ROAMING and vice versa, so the day usage covers
                    // both mobile bearers; WIFI has no counterpart.
                    switch (appBearer) {
                        case LOCAL:
                            counterpartBearer = NetworkType.ROAMING;
                            break;
                        case ROAMING:
                            counterpartBearer = NetworkType.LOCAL;
                            break;
                        default:
                            counterpartBearer = null;
                            break;
                    }
                    if (counterpartBearer != null) {
                        long[] counterpartUsage = counterAdjuster.getUsage(uid,
                                PeriodCounters.Period.DAY, counterpartBearer);
                        if (counterpartUsage != null) {
                            dayRx += counterpartUsage[0];
                            dayTx += counterpartUsage[1];
                        }
                    }

                    // Raise the delta if the NetworkStats day total exceeds the recorded day usage
                    if (rxDelta >= 0) {
                        // The NetStats day total (roaming plus local reference, with -1 read as 0)
                        // is compared with the recorded day usage plus this delta, and any surplus
                        // is added to the delta. Example: totals 3000 + 2000 = 5000, recorded day
                        // 3000, delta 1500 gives an adjustment of 500, so the delta becomes 2000.
                        // A negative delta is never adjusted.
                        long adjustment = (roamingRawRxCurrentRef != -1L ? roamingRawRxCurrentRef : 0L)
                                + (nsRawRxCurrentRef != -1L ? nsRawRxCurrentRef : 0L) - (dayRx + rxDelta);
                        if (adjustment > 0) {
                            rxDelta += adjustment;
                        }
                    }

                    if (txDelta >= 0) {
                        long adjustment = (roamingRawTxCurrentRef != -1L ? roamingRawTxCurrentRef : 0L)
                                + (nsRawTxCurrentRef != -1L ? nsRawTxCurrentRef : 0L) - (dayTx + txDelta);
                        if (adjustment > 0) {
                            txDelta += adjustment;
                        }
                    }
                }
            }

            // Keep delta (needed for subsequent scaling)
            AppUsageDelta appUsageDelta = new AppUsageDelta(uid, entry.labelText, appBearer,
                    rxRawCurrentRef, txRawCurrentRef,
                    uidOrTag, nsRawRxCurrentRef, nsRawTxCurrentRef, roamingRawRxCurrentRef,
                    roamingRawTxCurrentRef, rxDelta, txDelta);
            // Deltas are keyed by uid and held until scaling has run over all of them.
            deltas.put(uid, appUsageDelta);

            accumRxDelta += rxDelta;
            // Apps whose own delta exceeds the remaining number are tracked separately, because
            // scaleDeltas shrinks only those when any exist.
            if (rxDelta > dayRemainingRx) {
                rxDeltasGtThanRemaining.put(uid, rxDelta);
                sumRxDeltasGtThanRemaining += rxDelta;
            }

            accumTxDelta += txDelta;
            if (txDelta > dayRemainingTx) {
                txDeltasGtThanRemaining.put(uid, txDelta);
                sumTxDeltasGtThanRemaining += txDelta;
            }
        }

        // Scale deltas if needed
        boolean mustScale = !useNetStats;
        if (mustScale && accumRxDelta > dayRemainingRx) {
            scaleDeltas(deltas, dayRemainingRx, accumRxDelta, rxDeltasGtThanRemaining, sumRxDeltasGtThanRemaining, 0);
        }
        if (mustScale && accumTxDelta > dayRemainingTx) {
            scaleDeltas(deltas, dayRemainingTx, accumTxDelta, txDeltasGtThanRemaining, sumTxDeltasGtThanRemaining, 1);
        }

        // Finally update usage entries
        for (AppUsageDelta appUsageDelta : deltas.values()) {

            int uid = appUsageDelta.uid;
            NetworkType appBearer = appUsageDelta.bearer;
            long rxUsage = appUsageDelta.rxUsage;
            long txUsage = appUsageDelta.txUsage;

            // Tethering pseudo-uids are zeroed when their counting setting is off: -120 and -105
            // follow local counting, -110 follows counting in general.
            boolean ignoreUsage;
            switch (uid) {
                case -120:
                case -105:
                    ignoreUsage = !NetTypes.isLocalCountingEnabled(appContext);
                    break;
                case -110:
                    ignoreUsage = !NetTypes.isCountingEnabled(appContext);
                    break;
                default:
                    ignoreUsage = false;
                    break;
            }

            if (ignoreUsage) {
                rxUsage = 0;
                txUsage = 0;
            }

            if (rxUsage > 0 || txUsage > 0) {
                notifyAppUsage(uid, appBearer, rxUsage, txUsage, appUsageDelta.rxAdjusted, appUsageDelta.txAdjusted);
            }

            // Current raw counters become the new vintage references
            if (vintageCounters != null) {
                UsageSnapshot snapshot = vintageCounters.getSnapshot(uid);
                if (snapshot != null) {
                    // rxBytes holds the rx reference and txBytes the tx reference, which
                    // computeUbaDeltas reads back.
                    snapshot.rxBytes = appUsageDelta.rxTotal;
                    snapshot.txBytes = appUsageDelta.txTotal;
                }
            }

            // Register NetworkStats counters as new references for following deltas
            if (appUsageDelta.nsRxCounter != -1L) {
                // Only NetStats references that differ from -1 are stored, under the tag of the
                // app's own bearer; roaming references go under tag 6.
                int tag = PeriodCounters.toBearer(appBearer);
                nsTracker.putSample(appUsageDelta.uid, tag, appUsageDelta.nsRxCounter, appUsageDelta.nsTxCounter);
            }

            if (appUsageDelta.roamingRxCounter != -1L) {
                nsTracker.putSample(appUsageDelta.uid, 6, appUsageDelta.roamingRxCounter, appUsageDelta.roamingTxCounter);
            }
        }

        // NetStats was used on the previous call but not on this one, so the stored NetStats
        // references are cleared before being saved. This keeps a later NetStats run from
        // computing deltas against stale samples. previouslyHadNetStats is null before the first
        // call, which never counts as a loss.
        boolean lostNetStats = !useNetStats && previouslyHadNetStats != null && previouslyHadNetStats;
        if (lostNetStats) {
            nsTracker.reloadCounts();
        }
        if (useNetStats || lostNetStats) {
            nsTracker.saveCounts();
        }
        previouslyHadNetStats = useNetStats;


        // Finally notify listeners after the data update !
        notifyPostUpdate();
    }

    /**
     * Scale deltas so that their sum doesn't exceed the day remaining number.
     * @param deltas per-app deltas
     * @param currentRef day remaining number
     * @param deltaSum sum of all deltas
     * @param exceedingRemaining deltas greater than the day remaining number
     * @param sumExceedingRemaining sum of the deltas greater than the day remaining number
     * @param whichRef 0 for rx, 1 for tx
     */
    private static void scaleDeltas(Map<Integer, AppUsageDelta> deltas, long currentRef, long deltaSum,
    								Map<Integer, Long> exceedingRemaining, long sumExceedingRemaining, int whichRef) {

        // Only rxAdjusted or txAdjusted is rewritten; rxUsage and txUsage keep the unscaled
        // deltas. The caller only calls this when deltaSum exceeds currentRef, so inoperativeDelta
        // is the positive excess.
        float scalingFactor;
        long inoperativeDelta = 0;
        if (deltaSum - currentRef > 0) inoperativeDelta = deltaSum - currentRef;

        // Only scale the deltas that exceeded the remaining number, if any
        if (!exceedingRemaining.isEmpty()) {
            // Compute scaling factor
            if (sumExceedingRemaining != 0)
                scalingFactor = 1 - ((float) inoperativeDelta) / sumExceedingRemaining;
            else scalingFactor = 1;

            // Apply scaling to impacted apps
            for (Map.Entry<Integer, Long> deltaToScale : exceedingRemaining.entrySet()) {

                // At least one app's delta alone exceeds the remaining number, so only those apps
                // absorb the excess. Example: remaining 1000, deltas 1500 and 300, sum 1800,
                // excess 800. The factor is 1 - 800/1500 = 0.467, so 1500 becomes 700, and 700 +
                // 300 = 1000.
                int uid = deltaToScale.getKey();
                long oldComputedDelta = deltaToScale.getValue();
                long newComputedDelta = Math.round(oldComputedDelta * scalingFactor);

                if (whichRef == 0) {
                    deltas.get(uid).rxAdjusted = newComputedDelta;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG,
                                String.format("%s - rxDelta (old / new): %d / %d",
                                        deltas.get(uid).label, oldComputedDelta,
                                        newComputedDelta));
                    }
                } else {
                    deltas.get(uid).txAdjusted = newComputedDelta;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG,
                                String.format("%s - txDelta (old / new): %d / %d",
                                        deltas.get(uid).label, oldComputedDelta,
                                        newComputedDelta));
                    }
                }
            }

        } else {
            // No single delta exceeded the remaining number => scale all deltas

            // Compute scaling factor
            if (deltaSum != 0)
                scalingFactor = 1 - ((float) inoperativeDelta) / deltaSum;
            else scalingFactor = 1;

            // No single delta exceeds the remaining number, so every positive delta shrinks by the
            // same factor. Example: remaining 1000, deltas 800 and 600, excess 400. The factor is
            // 1 - 400/1400 = 0.714, giving 571 and 429, which sum to 1000. Zero and negative
            // deltas are left as they are.
            for (AppUsageDelta appUsageDelta : deltas.values()) {

                long oldComputedDelta = (whichRef == 0) ? appUsageDelta.rxUsage
                        : appUsageDelta.txUsage;
                if (oldComputedDelta > 0) {
                    long newComputedDelta = Math.round(oldComputedDelta * scalingFactor);
                    if (whichRef == 0) {
                        appUsageDelta.rxAdjusted = newComputedDelta;
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, String.format("%s - rxDelta (old / new): %d / %d",
                                    appUsageDelta.label, oldComputedDelta,
                                    newComputedDelta));
                        }
                    } else {
                        appUsageDelta.txAdjusted = newComputedDelta;
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, String.format("%s - txDelta (old / new): %d / %d",
                                    appUsageDelta.label, oldComputedDelta,
                                    newComputedDelta));
                        }
                    }
                }
            }
        }        
    }
    
    /**
     * Return current counter values.
     * <p>Tethering interfaces are specifically taken care of.
     *
     * @return <code>[0]</code> rx counter, <code>[1]</code> tx counter, <code>[2]</code> 1 if the
     * counters were read from a tethering interface, else 0. -1 counter values indicate that per-app
     * usage counters aren't available.
     */
    private long[] getCounters(int forUid) {
        long rxRawCurrentRef;
        long txRawCurrentRef;
        boolean fromInterface;

        // Tethering pseudo-uids read their interface's counter string. A missing interface or an
        // unparsable string gives 0/0 with flag 0. Other uids ask the active source and get -1/-1
        // when it is absent, unsupported or returns null.
        switch(forUid) {

            case -120:

                String bluetoothInterface = connectivityMonitor.bluetoothInterface;

                long[] countersBluetooth = null;
                if(bluetoothInterface != null)
                    countersBluetooth = NetTypes.parseCounters(bluetoothInterface);
                fromInterface = countersBluetooth != null;
                if(fromInterface) {
                    rxRawCurrentRef = countersBluetooth[0];
                    txRawCurrentRef = countersBluetooth[1];
                } else {
                    rxRawCurrentRef = 0L;
                    txRawCurrentRef = 0L;
                }
                break;

            case -110:

                String wifiInterface = connectivityMonitor.wifiInterface;

                long[] countersWifi = null;
                if(wifiInterface != null)
                    countersWifi = NetTypes.parseCounters(wifiInterface);
                fromInterface = countersWifi != null;
                if(fromInterface) {
                    rxRawCurrentRef = countersWifi[0];
                    txRawCurrentRef = countersWifi[1];
                } else {
                    rxRawCurrentRef = 0L;
                    txRawCurrentRef = 0L;
                }
                break;

            case -105:

                String usbInterface = connectivityMonitor.usbInterface;

                long[] countersUSB = null;
                if(usbInterface != null)
                    countersUSB = NetTypes.parseCounters(usbInterface);
                fromInterface = countersUSB != null;
                if(fromInterface) {
                    rxRawCurrentRef = countersUSB[0];
                    txRawCurrentRef = countersUSB[1];
                } else {
                    rxRawCurrentRef = 0L;
                    txRawCurrentRef = 0L;
                }
                break;

            default: // usage source

                long[] countersOther = null;

                if(activeSource != null) {

                    if(activeSource.isSupported())
                        countersOther = activeSource.getUsage(forUid);
                }

                fromInterface = false;
                if(countersOther != null) {
                    rxRawCurrentRef = countersOther[0];
                    txRawCurrentRef = countersOther[1];
                } else {
                    rxRawCurrentRef = -1L;
                    txRawCurrentRef = -1L;
                }
                break;
        }

        return new long[] {
                rxRawCurrentRef, txRawCurrentRef, fromInterface ? 1 : 0
        };
    }

    /**
     * Get delta usage of pseudo-application uid -105 from the vintage counters.
     *
     * @return [rxDelta, txDelta]
     */
    public long[] getMobileUsage()
    {
        // Only computes the -105 delta; the reference is not moved, so repeated calls keep growing
        // until updateUsages stores new references.
        long[] counters = getCounters(-105);
        boolean fromInterface = counters[2] != 0;
        return computeUbaDeltas(-105, counters[0],
                counters[1], fromInterface);
    }

    /**
     * Compute Rx, Tx deltas for 1 app using Android 6+ NetworkStats
     *
     * @param nsTag data bearer tag
     * @param uid application uid
     * @param uidOrTag key of the app in the usage map
     * @param usageMap map of apps usage numbers
     *
     * @return array with content [rxDelta, txDelta, rxCurrentRef, txCurrentRef]
     */
    private long[] computeNsDeltas(int nsTag, int uid, int uidOrTag,
                                   Map<Integer, long[]> usageMap) {

        // Returns [rxDelta, txDelta, rxRef, txRef]. An app missing from the map gets all zeros, so
        // its references become 0 rather than -1. With no stored sample, the current counters are
        // returned as references with zero deltas, so the first call only sets a baseline.
        // Example: reference 1000, current 1500 gives a delta of 500.
        long[] result;

        long[] tagStats = usageMap.get(uidOrTag);
        if (tagStats == null) {
            // No usage recorded for this app
            result = new long[] {
                    0, 0, 0, 0
            };
        } else {
            long rxDelta, txDelta, rawRxCurrentRef = tagStats[0], rawTxCurrentRef = tagStats[1];

            AppXxLastNsDayMgr.UsageCounts usage = nsTracker.getSample(uid, nsTag);
            if (usage == null || usage.rx == -1) {
                // No reference yet: only record current counters
                result = new long[] { 0, 0, rawRxCurrentRef, rawTxCurrentRef };
            } else {
                long refRx = usage.rx;
                long refTx = usage.tx;

                // OK, compute Rx and Tx deltas
                rxDelta = rawRxCurrentRef - refRx;
                // A count lower than the stored reference is clamped to 0 rather than producing
                // negative usage.
                if (rxDelta < 0) {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "getNsDeltaUsageForOneApp: rxDelta < 0 => rxDelta=0");
                    }
                    rxDelta = 0;
                }
                txDelta = rawTxCurrentRef - refTx;
                if (txDelta < 0) {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "getNsDeltaUsageForOneApp: txDelta < 0 => txDelta=0");
                    }
                    txDelta = 0;
                }

                result = new long[] { rxDelta, txDelta, rawRxCurrentRef,rawTxCurrentRef };
            }
        }

        return result;
    }

	/**
	 * Computes deltas from the vintage snapshot without modifying it; references only move when
	 * updateUsages stores them. Returns [0, 0] when there is no cache or no snapshot for the uid.
	 * A -1 current counter yields a 0 delta, and a -1 previous counter makes the whole current
	 * value the delta. Example: prev 4000, current 4500 gives 500.
	 */
	private long[] computeUbaDeltas(int uid, long rawRxCurrentRef, long rawTxCurrentRef, boolean fromInterface) {

        long rxDelta;
        long txDelta;

        if (vintageCounters == null) {

            Log.d(TAG, String.format("Can't update usage for app (uid=%d), no vintage UBA source available => ignored", uid));
            rxDelta = txDelta = 0;

        } else {

            UsageSnapshot snapshot = vintageCounters.getSnapshot(uid);
            if (snapshot == null) {

                // Ignore usage
                long[] result = new long[] { 0, 0 };

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, String.format("Can't update usage for app (uid=%d), xxLast ctrs unknown => ignored", uid));
                }

                return result;
            }

            long prevRx, prevTx;
            prevRx = snapshot.rxBytes;
            prevTx = snapshot.txBytes;

            if (rawRxCurrentRef == -1) {
                rxDelta = 0;

            } else if (prevRx == -1) {
                rxDelta = rawRxCurrentRef;

            } else {

                // Compute Rx delta
                rxDelta = rawRxCurrentRef - prevRx;
                if (rxDelta < 0) {

                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "updateUsages: rx counter reset, probably after a reboot");
                    }
                    // The counter went backwards, so the delta is taken against the value
                    // NetTypes.counterReset derives rather than the old reference.
                    rxDelta = rawRxCurrentRef - NetTypes.counterReset(rawRxCurrentRef, prevRx);
                }
            }

            if (rawTxCurrentRef == -1) {
                txDelta = 0;

            } else if (prevTx == -1) {
                txDelta = rawTxCurrentRef;

            } else {

                // Compute Tx delta
                txDelta = rawTxCurrentRef - prevTx;
                if (txDelta < 0) {
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "updateUsages: tx counter reset, probably after a reboot");
                    }
                    txDelta = rawTxCurrentRef - NetTypes.counterReset(rawTxCurrentRef, prevTx);
                }
            }
        }

        // Interface counters are seen from the other side: swap rx and tx
        return new long[] {
                fromInterface ? txDelta : rxDelta,
                fromInterface ? rxDelta : txDelta
        };
    }

    /**
     * Notify usage report listeners with updated usage values for an app, given its uid.
     *
     * @param rxUsage rx delta usage
     * @param txUsage tx delta usage
     * @param rxAdjusted scaled rx delta usage
     * @param txAdjusted scaled tx delta usage
     */
    private void notifyAppUsage(int uid, NetworkType bearer,
                                long rxUsage, long txUsage, long rxAdjusted, long txAdjusted) {

        synchronized (listeners) {
            for (WeakReference<UsageReportListener> ref : listeners) {

                UsageReportListener l = ref.get();
                if (l != null) {

                    try {
                        l.onUsageUpdated(uid, bearer, rxUsage, txUsage, rxAdjusted, txAdjusted);
                    } catch (Exception e) {
                        // Trap any exception, otherwise compromising Uba subsystem
                        if (Log.isLoggable(TAG, Log.DEBUG))
                            Log.d(TAG,
                                    "Unable to invoke data usage listener onAppUsageUpdated() => ignored.");
                    }
                }
            }
        }
    }

    /**
     * Notify usage report listeners that all data update operations have been done.
     */
    private void notifyPostUpdate() {

        synchronized (listeners) {
            boolean pruneNeeded = false;

            for (WeakReference<UsageReportListener> ref : listeners) {

                UsageReportListener l = ref.get();
                if (l == null) {
                    // Garbage-collected listener reference => remember to prune listeners collection
                    pruneNeeded = true;
                } else {
                    try {
                        l.refresh();
                    } catch (Exception e) {
                        // Trap any exception, otherwise compromising Uba subsystem
                        if (Log.isLoggable(TAG, Log.DEBUG))
                            Log.d(TAG,
                                    "Unable to invoke data usage listener onPostAppUsagesUpdated() => ignored.");
                    }
                }
            }

            // pruneListeners locks listeners again, which the reentrant monitor allows. Pruning
            // only after the loop keeps the list from changing during iteration.
            if (pruneNeeded)
                pruneListeners();
        }
    }

    @Override
    public void onUsbStarted(String usbInterface) {

        // Set attached counter from pre-set counter string
        applyCounterString(-105, usbInterface);

    }

    @Override
    public void onUsbStopped() {

        // When counting is enabled, a stopped interface triggers an immediate refresh broadcast.
        if(NetTypes.isCountingEnabled(appContext)) {
            requestRefresh();
        }

    }

    @Override
    public void onBluetoothStarted(String bluetoothInterface) {

        // Set attached bluetooth counter from pre-set counter string
        applyCounterString(-120, bluetoothInterface);

    }

    @Override
    public void onBluetoothStopped() {

        if(NetTypes.isCountingEnabled(appContext)) {
            requestRefresh();
        }

    }

    @Override
    public void onWifiStarted(String wifiInterface) {

        // Update attached wifi counters
        applyCounterString(-110, wifiInterface);

    }

    @Override
    public void onWifiStopped() {

        if(NetTypes.isCountingEnabled(appContext)) {
            requestRefresh();
        }

    }

    /**
     * Copy pre-set counter string to snapshot.
     */
    private void applyCounterString(int uid, String interfaceName) {

        // Seeds the snapshot with the interface's current counters when tethering starts, so the
        // next delta for this uid counts only traffic after this point. Nothing changes without a
        // vintage cache, with counting disabled, or with an unparsable string.
        if(vintageCounters != null && NetTypes.isCountingEnabled(appContext)) {
            UsageSnapshot snapshot = vintageCounters.getSnapshot(uid);
            if(snapshot != null) {
                long[] initialCounters = NetTypes.parseCounters(interfaceName);
                if(initialCounters != null) {
                    snapshot.rxBytes = initialCounters[0];
                    snapshot.txBytes = initialCounters[1];
                }
            }
        }
    }

    /**
     * Ask for a NetMonitor immediate refresh.
     */
    private void requestRefresh() {

        Intent intent = new Intent("net.cyronor.android.g3watchdog.ACTION_REFRESH_NOW");
        appContext.sendBroadcast(intent);
    }

    //-------------------------- Nested types --------------------------
    
    /** valued in 1-based consecutive integers */
    public static final class UsageMode {
    	
    	public static final int
    		NONE = 1,
    		NETWORK_STATS_WIFI = 2,
    		NETWORK_STATS_MOBILE = 3,
    		LEGACY_MOBILE = 4;
    	
    	private static final int
    			VALUES[] = new int[] {
    		NONE, NETWORK_STATS_WIFI, NETWORK_STATS_MOBILE, LEGACY_MOBILE 
    	};
    }

    /**
     * Internal class to keep total delta usages for a given app.
     */
    private final class AppUsageDelta {

        public AppUsageDelta(int uid, String label, NetworkType bearer,
                        long rxTotal, long txTotal, int tagId, long nsRxCounter, long nsTxCounter,
                        long roamingRxCounter, long roamingTxCounter, long rxUsage,long txUsage) {

            this.uid = uid;
            this.label = label;
            this.bearer = bearer;
            // rxTotal and txTotal are the raw source counters that become the next vintage
            // references; the ns and roaming counters are -1 when there is nothing to store.
            this.rxTotal = rxTotal;
            this.txTotal = txTotal;
            this.tagId = tagId;
            this.nsRxCounter = nsRxCounter;
            this.nsTxCounter = nsTxCounter;
            this.roamingRxCounter = roamingRxCounter;
            this.roamingTxCounter = roamingTxCounter;
            // Adjusted values start equal to the raw deltas, so apps left untouched by scaleDeltas
            // report the same number twice.
            this.rxAdjusted = rxUsage;
            this.rxUsage = rxUsage;
            this.txAdjusted = txUsage;
            this.txUsage = txUsage;
        }

        public int uid;
        public String label;
        public NetworkType bearer;
        public long rxTotal;
        public long txTotal;
        public int tagId;
        public long nsRxCounter;
        public long nsTxCounter;
        public long roamingRxCounter;
        public long roamingTxCounter;
        public long rxUsage;
        public long txUsage;
        public long rxAdjusted;
        public long txAdjusted;
	}
}
