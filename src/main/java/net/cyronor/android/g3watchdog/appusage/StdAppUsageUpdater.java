/*
 * Keeps per-application data-usage and foreground-time records, indexed by uid and by package
 * name, and keeps them in step with a UsageStore and with the installed-app list from
 * AppUsageManager. getOrCreate builds the single instance, whose constructor loads the records and
 * then registers it with the install monitor, the report manager and the analytics collector.
 * Those push installs and removals, per-app traffic, and time spent into the shared maps. A
 * traffic round runs onSnapshotLoaded (opens a store edit), then onUsageUpdated calls, then
 * refresh (commits it). recomputeUsage stores the gap between overall counters and the per-app
 * sums in per-period, per-network UnaccountedUsage records, and readers receive copy() results of
 * the records.
 */
package net.cyronor.android.g3watchdog.appusage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdog.ParamsManager;
import net.cyronor.android.g3watchdog.data.AnalyticsCollector;
import net.cyronor.android.g3watchdog.data.SessionListener;
import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.report.AppUsageUpdater;
import net.cyronor.android.g3watchdog.report.UsageReportListener;
import net.cyronor.android.g3watchdog.counters.PeriodCounters;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;

/**
 * The uid map is a HashMap with boxed Integer keys, which lint would otherwise flag in favour of
 * SparseArray.
 */
@SuppressLint("UseSparseArrays")
public final class StdAppUsageUpdater implements
        SessionListener, UsageProvider,
        AppUsageManager.AppUsageListener, UsageReportListener {

    private static final String TAG_LOG = "3gw.StdAppUsageUpdater";

    private AppUsageManager installMonitor;
    private int monitorVersion;

    private AppUsageUpdater reportManager;
    private UsageStore usageStore;

    /**
     * Both maps point at the same AppUsage objects, so every add or remove must touch both;
     * loadAppUsageMap replaces both maps together.
     */
    private Map<Integer, AppUsage> appsByUid;
    private Map<String, AppUsage> appsByPackage;

    private ParamsManager settings;
    private AnalyticsCollector usageCollector;

    /*
     * Unaccounted usage, per period and network
     */
    // We consider a fake application, with a fake uid to identify it
    private Map<Integer, UnaccountedUsage> unaccountedUsage;
    /**
     * Indexed by network ordinal and set true after recomputeUsage has processed that network
     * once; until then no stamp delta is computed, because the unaccounted records still hold
     * their initial values.
     */
    private boolean[] unaccountedLoaded;

    /*
     * App List methods support
     */
    private NetworkType network;
    /**
     * Written by sortByUsage and read by usageComparator during the sort; sortByUsage is
     * synchronized, so two concurrent sorts cannot swap these values mid-sort.
     */
    private Period period;

    private static StdAppUsageUpdater instance = null;

    /**
     * If the constructor throws because per-app counting is unavailable, instance stays null and
     * the next call tries again.
     */
    public static synchronized StdAppUsageUpdater getOrCreate(Context context) {
        if (instance == null) {
            instance = new StdAppUsageUpdater(context);
        }
        return instance;
    }

    /**
     * Throws LoggedException unless getOrCreate has already succeeded, so callers without a
     * Context depend on that earlier call.
     */
    public static synchronized StdAppUsageUpdater getInstance() {
        if (instance == null)
          throw new LoggedException(TAG_LOG,
              "Can't get StdAppUsageUpdater singleton: not created yet.");
        return instance;
    }

    private StdAppUsageUpdater(Context context) {
        if (!AppUsageUpdater.isAvailable(context)) {
            throw new LoggedException(TAG_LOG,
                "Data Usage counting by application is not available on your device");
        }

        // Initialize application installation tracking component
        installMonitor = AppUsageManager.getInstance(context);
        monitorVersion = installMonitor.getVersion();
        installMonitor.addListener(this, true);

        // Initialize usage storage component
        usageStore = PrefsUsageStore.getInstance(context);
        // Needs installMonitor and usageStore assigned first, since it reads the installed apps
        // and the stored records.
        loadAppUsageMap();
        initUnaccountedTable();

        // Initialize reportings component
        reportManager = AppUsageUpdater.getInstance(context);
        // From here on, traffic callbacks (onSnapshotLoaded, onUsageUpdated, refresh) can arrive.
        reportManager.register(this);

        // Initialize usage collector component
        settings = ParamsManager.getInstance(context);
        usageCollector = AnalyticsCollector.getInstance(context, settings);
        usageCollector.registerListener(this);
    }

    /**
     * Keeps only apps whose total for the given period and network is above zero; each entry is
     * the result of AppUsage.copy() rather than the mapped object.
     */
    public synchronized List<AppUsage> listActiveApps(NetworkType network, Period period) {
        List<AppUsage> apps = new ArrayList<AppUsage>();
        for (AppUsage app : appsByUid.values()) {
            if (app.getTotal(period, network) > 0) {
                apps.add(app.copy());
            }
        }
        return apps;
    }

    /**
     * Returns null when the uid has no record.
     */
    public synchronized AppUsage getAppByUid(int appUid) {
        AppUsage app = appsByUid.get(appUid);
        return app != null ? app.copy() : null;
    }

    public synchronized AppUsage getAppByPackage(String appPackage) {
        AppUsage app = appsByPackage.get(appPackage);
        return app != null ? app.copy() : null;
    }

    /**
     * Sorts the given list in place and returns that same list: highest usage first, with ties
     * ordered by label, ignoring case.
     */
    public synchronized List<AppUsage> sortByUsage(NetworkType network, Period period,
            List<AppUsage> appList) {
        this.period = period;
        this.network = network;
        Collections.sort(appList, usageComparator);
        return appList;
    }

    /**
     * Order follows HashMap iteration over the uid map, which is unspecified.
     */
    public synchronized List<String> serializeApps() {
        List<String> result = new ArrayList<String>();
        for (AppUsage app : appsByUid.values()) {
            result.add(app.serialize());
        }
        return result;
    }

    /**
     * Loads the serialized records into the store, then rebuilds both maps from the store and the
     * installed-app list before calling release on the report manager.
     */
    public synchronized void restoreApps(List<String> serializedApps) {
        usageStore.loadAll(serializedApps);
        loadAppUsageMap();
        reportManager.release();
    }

    /**
     * Zeroes the traffic of every network for this period, plus the period's foreground-time sum
     * and foreground count, then persists every record.
     */
    public synchronized void resetPeriod(Period period) {
        Collection<AppUsage> apps = appsByUid.values();
        for (AppUsage app : apps) {
            for (NetworkType network : NetworkType.values()) {
                app.setPeriodValues(period, network, 0, 0);
            }
            app.periodSums[period.ordinal()] = 0;
            app.periodCounts[period.ordinal()] = 0;
        }
        usageStore.saveAll(apps);
    }

    /**
     * Unlike resetPeriod, this clears only one period/network traffic pair and leaves time sums
     * and counts intact.
     */
    public synchronized void resetUsage(Period period, NetworkType network) {
        Collection<AppUsage> apps = appsByUid.values();
        for (AppUsage app : apps) {
            app.setPeriodValues(period, network, 0, 0);
        }
        usageStore.saveAll(apps);
    }

    /**
     * Load Map: appUid -> appUsage
     */
    private synchronized void loadAppUsageMap() {
        // Fresh maps are built, so records from a previous load are no longer reachable through
        // them.
        appsByUid = new HashMap<Integer, AppUsage>();
        appsByPackage = new HashMap<String, AppUsage>();
        SparseArray<AppUsageManager.AppUsageEntry> installed =
            installMonitor.getInstalledApps();

        // All saves and removals below share one edit; any exception cancels it and is rethrown as
        // a LoggedException.
        usageStore.beginEdit();
        try {
            List<AppUsage> storedApps = loadAppsFromStorage(installed);
            for (AppUsage storedApp : storedApps) {
                int appUid = storedApp.uid;
                // A stored record is kept if it is flagged as uninstalled (usage history retained)
                // or if its uid is currently installed.
                if (storedApp.uninstalled || installed.indexOfKey(appUid) >= 0) {
                    // OK, app is recognized
                    appsByUid.put(appUid, storedApp);
                    appsByPackage.put(storedApp.packageName, storedApp);
                } else {
                    // Unknown or uninstalled: remove reference to this app!
                    onAppRemoved(appUid);
                }
            }

            // Second pass: every installed uid should end up with a record.
            for (int key = 0; key < installed.size(); key++) {
                AppUsageManager.AppUsageEntry installedApp = installed.get(installed.keyAt(key));

                int appUid = installedApp.uid;
                AppUsage app = appsByUid.get(appUid);
                // The installed uid is also the key of a record flagged uninstalled; that record
                // is re-keyed under getDummyId's value and saved. Example: uid 10057 becomes
                // -10057.
                if (app != null && app.uninstalled) {
                    // This uid belonged to an older, uninstalled
                    // application: move that one to a dummy uid
                    app.uid = getDummyId(app);
                    appsByUid.put(app.uid, app);
                    appsByPackage.put(app.packageName, app);
                    usageStore.save(app);
                    app = null;
                }
                // Reached when the uid had no record or its old record was just re-keyed;
                // onAppChanged with replacing=false creates and saves a new AppUsage only if
                // appUid is not already a key in appsByUid.
                if (app == null) {
                    // Not yet registered, create new app
                    onAppChanged(new AppUsageManager.AppUsageEntry(
                            appUid, installedApp.packageName, installedApp.labelText,
                            null, -1), false, false);
                }
            }
            usageStore.commitEdit();
        }
        catch (Exception e) {
            usageStore.cancelEdit();
            throw new LoggedException(e, TAG_LOG,
                "loadAppUsageMap: persistence error");
        }

        // The listing is built only when DEBUG logging is enabled for this tag.
        if (Log.isLoggable(TAG_LOG, Log.DEBUG)) {
            StringBuffer sb = new StringBuffer("Monitored applications:");
            for (AppUsage app : appsByUid.values()) {
                sb.append("\n    ").append(app.labelText)
                    .append(" (uid=").append(app.uid)
                    .append(", package=").append(app.packageName).append(')');
            }
            Log.d(TAG_LOG, sb.toString());
        }
    }

    /**
     * Reconciles stored records with installed apps by package name instead of uid, so a uid or
     * label changed by the system is picked up. If any record is changed or dropped, the whole
     * store is rewritten.
     */
    private synchronized List<AppUsage> loadAppsFromStorage(
            SparseArray<AppUsageManager.AppUsageEntry> installed) {
        Map<String, AppUsageManager.AppUsageEntry> installedByPackage =
            new HashMap<String, AppUsageManager.AppUsageEntry>();
        for (int i = 0; i < installed.size(); i++) {
            AppUsageManager.AppUsageEntry installedApp = installed.get(installed.keyAt(i));
            installedByPackage.put(installedApp.packageName, installedApp);
        }
  
        List<AppUsage> apps = new ArrayList<AppUsage>();
        List<AppUsage> storedApps = usageStore.getAll();
        boolean mustSaveStore = false;
  
        for (AppUsage sApp : storedApps) {
            // When several installed entries share a package name, the last one indexed wins.
            AppUsageManager.AppUsageEntry iApp = installedByPackage.get(sApp.packageName);
            if (iApp != null) {
                Integer installUid = iApp.uid;
                if (installUid != sApp.uid) {
                    if (Log.isLoggable(TAG_LOG, Log.INFO)) {
                        Log.i(TAG_LOG, String.format(
                            "loadAppUsagesFromStorage: Adjusted appUid (%d -> %d) for app %s (changed in system)",
                            sApp.uid, installUid, sApp.packageName));
                    }
                    // The stored uid is replaced by the installed one; the store is rewritten
                    // further down.
                    sApp.uid = installUid;
                    mustSaveStore = true;
                }
                String installLabel = iApp.labelText;
                if (!installLabel.equals(sApp.labelText)) {
                    if (Log.isLoggable(TAG_LOG, Log.INFO)) {
                        Log.i(TAG_LOG, String.format(
                            "loadAppUsagesFromStorage: Adjusted appLabels (%s -> %s) for app %s (changed in system)",
                            sApp.labelText, installLabel, sApp.packageName));
                    }
                    sApp.setLabelText(installLabel);
                    mustSaveStore = true;
                }

                apps.add(sApp);
            } else if (sApp.uid == 1000) {
                // Special case: android base virtual app
                sApp.packageName = "android";
                sApp.labelText = "Android System";
                sApp.labels = new String[]{"Android System"};
                apps.add(sApp);
                mustSaveStore = true;
            } else { // Application not found in installed set!
                if (Log.isLoggable(TAG_LOG, Log.DEBUG)) {
                    Log.d(TAG_LOG, String.format(
                        "loadAppUsagesFromStorage: application %s (%s) not found, probably uninstalled",
                        sApp.labels[0], sApp.packageName));
                }
                // Records without usage are dropped; records with usage are kept and flagged
                // uninstalled.
                if (sApp.hasUsage()) {
                    // Application uninstalled, data usage is not zero =>
                    // keep usage stats
                    sApp.uninstalled = true;
                    // Dummy uids are at or below -10000, so this re-keys only records that do not
                    // have one yet.
                    if (sApp.uid > -10000) {
                        // Generate dummy uid if not already done
                        sApp.uid = getDummyId(sApp);
                        mustSaveStore = true;
                    }
                    apps.add(sApp);
                } else {
                    // Dropping a record still forces the rewrite so it disappears from the store.
                    mustSaveStore = true;
                }
            }
        }
  
        // The rewrite clears the store and saves each kept record in one edit; a failure cancels
        // the edit and throws.
        if (mustSaveStore) {
            usageStore.beginEdit();
            try {
                usageStore.clear();
                for (AppUsage app : apps) {
                    usageStore.save(app);
                }
                usageStore.commitEdit();
            }
            catch (Exception e) {
                usageStore.cancelEdit();
                throw new LoggedException(e, TAG_LOG,
                    "loadAppUsagesFromStorage: persistence error");
            }
        }
  
        return apps;
    }

    /**
     * Uids of 10000 or more are negated. Example: 10123 gives -10123. Results at or below -10000
     * come back unchanged, so a second call is harmless. Values between -10000 and 10000, such as
     * 1000, are kept and logged as a warning.
     */
    private static int getDummyId(AppUsage app) {
        int uid = app.uid;
        if (app.uid > -10000) {
            // Generate dummy uid
            if (uid >= 10000) {
              uid = -uid; // Change sign
            } else {
              // Should not happen!
              Log.w(TAG_LOG, String.format(
                  "getUninstalledAppDummyId: app uid out of range (%d), kept it unchanged", uid));
            }
        }
        return uid;
    }

    /**
     * Creates one UnaccountedUsage per (period, network) pair; none of these is ever put in
     * appsByUid.
     */
    private void initUnaccountedTable() {
        unaccountedUsage = new Hashtable<Integer, UnaccountedUsage>();
        for (int p = 0; p < Period.values().length; p++) {
            for (int n = 0; n < NetworkType.values().length; n++) {
                UnaccountedUsage app = new UnaccountedUsage("unaccounted.for", "OS services");
                unaccountedUsage.put(unaccountedKey(p, n), app);
            }
        }
        unaccountedLoaded = new boolean[NetworkType.values().length];
        for (NetworkType network : NetworkType.values()) {
            unaccountedLoaded[network.ordinal()] = false;
        }
    }

    public UnaccountedUsage getUnaccounted(Period period, NetworkType network) {
        return unaccountedUsage.get(unaccountedKey(period.ordinal(), network.ordinal()));
    }

    /**
     * Example: period ordinal 2 and network ordinal 1 give key 201; keys stay distinct while there
     * are fewer than 100 network types.
     */
    private static Integer unaccountedKey(int period, int network) {
        return period * 100 + network;
    }

    /**
     * Filled in by recomputeUsage. Whatever the field names suggest, usedBytes receives an rx
     * total and remainingBytes a tx total.
     */
    public static final class LimitStatus {
        public boolean exceeded;

        public long usedBytes;
        public long remainingBytes;

        public LimitStatus(boolean exceeded, long usedBytes, long remainingBytes) {
            this.exceeded = exceeded;
            this.usedBytes = usedBytes;
            this.remainingBytes = remainingBytes;
        }
    }

    /**
     * Pseudo-app with the fixed uid -100 that holds traffic the counters show but no app accounts
     * for.
     */
    public static final class UnaccountedUsage extends AppUsage {
        private LimitStatus status = null;

        public UnaccountedUsage(String packageName, String labelText) {
            super(-100, packageName, labelText);
        }

        /**
         * Returns null until recomputeUsage has processed this record's period and network.
         */
        public static LimitStatus getStatus(UnaccountedUsage app) {
            return app.status;
        }
    }

    /**
     * countersList is indexed by network ordinal and needs one entry per NetworkType. For each
     * pair, the per-app usage is summed and compared with the counter total for that period.
     * Example: limitRx 500 against accountedRx 300, and limitTx 100 against accountedTx 150, gives
     * gaps 200 and -50. The summed gap of 150 is positive, so after clamping the unaccounted
     * record stores 200/0.
     */
    public synchronized void recomputeUsage(PeriodCounters[] countersList) {
        Collection<AppUsage> apps = appsByUid.values();
        for (NetworkType network : NetworkType.values()) {
            boolean unaccountedAlreadyLoaded = unaccountedLoaded[network.ordinal()];

            for (Period period : Period.values()) {
                UnaccountedUsage unaccounted = getUnaccounted(period, network);

                long accountedRx = 0, accountedTx = 0;
                for (AppUsage app : apps) {
                    long[] usage = app.getPeriodValues(period, network);
                    accountedRx += usage[0];
                    accountedTx += usage[1];
                }
                // Only the DAY, WEEK, MONTH and PLAN cases set the counter totals; any other
                // period leaves them at zero.
                PeriodCounters counters = countersList[network.ordinal()];
                long limitRx = 0, limitTx = 0;
                switch (period) {
                case DAY:
                  limitRx = counters.dayRx;
                  limitTx = counters.dayTx;
                  break;
                case WEEK:
                  limitRx = counters.weekRx;
                  limitTx = counters.weekTx;
                  break;
                case MONTH:
                  limitRx = counters.monthRx;
                  limitTx = counters.monthTx;
                  break;
                case PLAN:
                  limitRx = counters.planRx;
                  limitTx = counters.planTx;
                  break;
                }

                // Despite the names, these hold the gap between the counter totals and the per-app
                // sums.
                long usedRx = limitRx - accountedRx;
                long usedTx = limitTx - accountedTx;

                AppUsage app = getUnaccounted(period, network);
                // The decision uses rx and tx together, so one direction can be negative and is
                // only clamped to zero afterwards.
                boolean exceeded = usedRx + usedTx > 0;
                if (exceeded) {
                    usedRx = Math.max(usedRx, 0);
                    usedTx = Math.max(usedTx, 0);
                    // The stamp gets the change against the gap stored on the previous run, and
                    // that change is added to the running rxSince/txSince totals. Example:
                    // previous 200 and new 260 give rxBytes 60.
                    if (unaccountedAlreadyLoaded) {
                        AppUsage.UsageCounter stamp = app.getStamp(network);
                        long[] usage = app.getPeriodValues(period, network);
                        long savedPeriodRx = usage[0];
                        long savedPeriodTx = usage[1];
                        stamp.rxBytes = usedRx - savedPeriodRx;
                        stamp.txBytes = usedTx - savedPeriodTx;
                        stamp.rxSince += stamp.rxBytes;
                        stamp.txSince += stamp.txBytes;
                    }
                    app.setPeriodValues(period, network, usedRx, usedTx);
                    accountedRx = limitRx;
                } else {
                    // Without an excess, the unaccounted record is reset for these three networks.
                    app.resetNetwork(NetworkType.LOCAL);
                    app.resetNetwork(NetworkType.ROAMING);
                    app.resetNetwork(NetworkType.WIFI);
                    // This makes the status carry the per-app totals instead of the counter
                    // totals.
                    limitTx = accountedTx;
                }
                // With an excess, the status holds limitRx/limitTx; otherwise it holds
                // accountedRx/accountedTx.
                unaccounted.status = new LimitStatus(exceeded, accountedRx, limitTx);
            }

            // The PLAN stamp is copied into every other period's stamp for this network, so all
            // periods report the same delta.
            if (unaccountedAlreadyLoaded) {
                // All counters should be modified together (same limits!)
                AppUsage.UsageCounter stamp = getUnaccounted(Period.PLAN, network).getStamp(network);
                for (Period period : Period.values()) {
                    if (period != Period.PLAN) {
                        AppUsage.UsageCounter currentStamp =
                            getUnaccounted(period, network).getStamp(network);
                        currentStamp.rxBytes = stamp.rxBytes;
                        currentStamp.txBytes = stamp.txBytes;
                        currentStamp.rxSince = stamp.rxSince;
                        currentStamp.txSince = stamp.txSince;
                    }
                }
            }
            unaccountedLoaded[network.ordinal()] = true;
        }
    }

    /**
     * Four cases. Replacing with a record present: nothing changes. Replacing with no record: one
     * is created and a warning is logged. Not replacing with a record present: its uninstalled
     * flag is cleared and nothing else changes. Not replacing with no record: one is created. Each
     * new record is saved at once.
     */
    @Override // AppUsageManager.AppUsageListener
    public synchronized void onAppChanged(AppUsageManager.AppUsageEntry appEntry,
            boolean replacing, boolean onSdCard) {
        int appUid =appEntry.uid;
        String appPackage = appEntry.packageName;
        String appLabel = appEntry.labelText;

        boolean newApp = true;
        boolean appExists = appsByUid.containsKey(appUid);
        if (replacing) {
            if (appExists) {
                newApp = false;
            } else {
                Log.w(TAG_LOG, String.format(
                    "onAppInstalled(replacing=true): app (uid=%d, packageName=%s, labels=%s) not registered => created",
                    appUid, appPackage, appLabel));
            }
        } else if (appExists) {
            // probably an application moved between memory and SD card
            appsByUid.get(appUid).uninstalled = false;
            Log.w(TAG_LOG, String.format(
                "onAppInstalled(replacing=false): app (uid=%d, packageName=%s, labels=%s) already registered (probably moved between SD card and memory) => keep it unchanged",
                appUid, appPackage, appLabel));
            newApp = false;
        }
        if (newApp) {
            AppUsage app = new AppUsage(appUid, appPackage, appLabel);
            appsByUid.put(appUid, app);
            appsByPackage.put(app.packageName, app);
            usageStore.save(app);
        }
    }

    @Override // AppUsageManager.AppUsageListener
    public synchronized void onAppRemoved(int appUid) {
        if (appsByUid.containsKey(appUid)) {
            AppUsage app = appsByUid.get(appUid);
            if (app.hasUsage()) {
                app.uninstalled = true; // Keep usage info
            } else {
                if (appsByUid.remove(appUid) != null) {
                    appsByPackage.remove(app.packageName);
                    usageStore.remove(appUid);
                }
            }
        }
    }

    @Override // UsageReportListener
    public void onSnapshotLoaded(NetworkType network, NetworkMonitor.TrafficUpdate traffic) {
        for (AppUsage app : listActiveApps(network, Period.DAY)) {
            for (AppUsage.UsageCounter counter : app.networkStamps) {
                counter.txBytes = counter.rxBytes = 0;
            }
        }
        usageStore.beginEdit();
    }

    @Override // UsageReportListener
    public synchronized void onUsageUpdated(int appUid, NetworkType network,
        long rxDelta, long txDelta, long rxAdjusted, long txAdjusted) {
      AppUsage app = appsByUid.get(appUid);
      if (app != null) {
        // rxAdjusted/txAdjusted are added to all four period counters alike. The stamp only keeps
        // the last delta.
        PeriodCounters counters = app.networkTotals[network.ordinal()];
        counters.planRx += rxAdjusted;
        counters.planTx += txAdjusted;
        counters.dayRx += rxAdjusted;
        counters.dayTx += txAdjusted;
        counters.weekRx += rxAdjusted;
        counters.weekTx += txAdjusted;
        counters.monthRx += rxAdjusted;
        counters.monthTx += txAdjusted;
        // Saved on every update; within a traffic round the edit opened by onSnapshotLoaded groups
        // these saves.
        usageStore.save(app);
        AppUsage.UsageCounter stamp = app.getStamp(network);
        stamp.rxBytes = rxDelta;
        stamp.txBytes = txDelta;
      }
    }

    @Override // UsageReportListener
    public void refresh() {
        usageStore.commitEdit();
    }

    @Override // SessionListener
    public void onTimeSpent(int appUid, long totalMillis, int totalForegrounds) {
        AppUsage app = appsByUid.get(appUid);
        if (app != null) {
            long deltaMillis =
                totalMillis - app.periodSums[Period.DAY.ordinal()];
            int deltaForegroundCount =
                totalForegrounds - app.periodCounts[Period.DAY.ordinal()];
            for (Period period : Period.values()) {
                app.periodSums[period.ordinal()] += deltaMillis;
                app.periodCounts[period.ordinal()] += deltaForegroundCount;
            }
            usageStore.save(app);
        }
    }

    @Override // UsageProvider
    public long[] getUsage(int appUid, Period period, NetworkType network) {
        long[] result = null;
        AppUsage app = getAppByUid(appUid);
        if (app != null) {
            result = app.getPeriodValues(period, network);
        }
        return result;
    }

    /**
     * Tie-breaker for usageComparator: labels compared ignoring case.
     */
    private Comparator<AppUsage> labelComparator = new Comparator<AppUsage>() {
        @Override
        public int compare(AppUsage app0, AppUsage app1) {
            return app0.labelText.compareToIgnoreCase(app1.labelText);
        }
    };

    /**
     * Reads the period and network fields set by sortByUsage, so it is valid only inside that
     * call.
     */
    private Comparator<AppUsage> usageComparator = new Comparator<AppUsage>() {
        @Override
        public int compare(AppUsage app0, AppUsage app1) {
            long usage0 = app0.getTotal(period, network);
            long usage1 = app1.getTotal(period, network);

            // Mapping the long difference to 1 or -1 avoids the overflow that casting it to int
            // could cause; a positive difference puts app1 first, giving descending order.
            long usageDiff = usage1 - usage0;
            return usageDiff == 0 ? labelComparator.compare(app0, app1)
                : usageDiff > 0 ? 1 : -1;
        }
    };
}
