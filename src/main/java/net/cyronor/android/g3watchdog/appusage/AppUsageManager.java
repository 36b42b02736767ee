package net.cyronor.android.g3watchdog.appusage;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Registry of the installed apps whose data usage can be counted, one entry per uid.
 * <p>
 * An app is an entry when one of the packages of its uid asks for the INTERNET permission. The
 * labels of all packages sharing the uid are kept together. Besides, uid 1000 stands for the
 * Android system, and the pseudo-uids -105, -110 and -120 for USB, Wi-Fi and Bluetooth tethering.
 * Listeners are told when a package is added or removed.
 */
public final class AppUsageManager {

    private static final String TAG_LOG = "3gw.AppUsageManager";

    /** Length of the real time traffic sample window, in milliseconds. */
    private static final int SAMPLE_INTERVAL_MS = 60 * 1000;

    private static AppUsageManager instance = null;

    public static synchronized AppUsageManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppUsageManager(context);
        }
        return instance;
    }

    /**
     * Throws until getInstance(Context) has built the instance.
     */
    public static synchronized AppUsageManager getInstance() {
        if (instance == null)
            throw new LoggedException(TAG_LOG,
                "Can't get AppUsageManager singleton: not created yet.");
        return instance;
    }

    /** Application context. */
    public Context context;
    /** Entries by uid. */
    public SparseArray<AppUsageEntry> entries;

    /** Uid of every installed package, by package name. */
    private Map<String, Integer> uidsByPackage;
    private List<WeakReference<AppUsageListener>> listeners;
    /** Listeners registered without weak reference, kept alive here. */
    private List<AppUsageListener> strongListeners;
    /** Incremented on each change of the entries. */
    private int version;

    private AppUsageManager(Context context) {
        this.context = context.getApplicationContext();
        listeners = new ArrayList<WeakReference<AppUsageListener>>();
        strongListeners = new ArrayList<AppUsageListener>();
        version = 0;
        loadEntries();

        // Follow package installs and removals
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPackageChanged(intent);
            }
        }, filter);
    }

    private synchronized void loadEntries() {
        PackageManager pm = context.getPackageManager();
        SparseArray<List<PackageInfo>> packagesByUid = new SparseArray<List<PackageInfo>>();
        uidsByPackage = new HashMap<String, Integer>();
        for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (pi.applicationInfo == null)
                continue;
            int uid = pi.applicationInfo.uid;
            uidsByPackage.put(pi.packageName, uid);
            List<PackageInfo> packages = packagesByUid.get(uid);
            if (packages == null) {
                packages = new ArrayList<PackageInfo>();
                packagesByUid.put(uid, packages);
            }
            packages.add(pi);
        }

        entries = new SparseArray<AppUsageEntry>();
        for (int i = 0; i < packagesByUid.size(); i++) {
            AppUsageEntry entry = buildEntry(packagesByUid.keyAt(i), packagesByUid.valueAt(i));
            if (entry != null) {
                entries.put(entry.uid, entry);
            }
        }
        addSpecialEntries();
        version++;

        if (Log.isLoggable(TAG_LOG, Log.DEBUG))
            Log.d(TAG_LOG, String.format("loadEntries: %d apps", entries.size()));
    }

    private void addSpecialEntries() {
        entries.put(1000, new AppUsageEntry(1000, "android", "Android System", null, -1));
        entries.put(-105, new AppUsageEntry(-105, "tethering.usb", "USB tethering", null, -1));
        entries.put(-110, new AppUsageEntry(-110, "tethering.wifi", "Wi-Fi hotspot", null, -1));
        entries.put(-120, new AppUsageEntry(-120, "tethering.bluetooth", "Bluetooth tethering",
                null, -1));
    }

    /**
     * Null when no package of the uid asks for the INTERNET permission. The package of the entry
     * is the first package name in alphabetical order, so it stays the same from one run to the
     * next.
     */
    private AppUsageEntry buildEntry(int uid, List<PackageInfo> packages) {
        if (uid == 1000)
            return null; // special entry
        boolean usesInternet = false;
        for (PackageInfo pi : packages) {
            if (pi.requestedPermissions != null) {
                for (String permission : pi.requestedPermissions) {
                    if (Manifest.permission.INTERNET.equals(permission)) {
                        usesInternet = true;
                        break;
                    }
                }
            }
        }
        if (!usesInternet)
            return null;

        Collections.sort(packages, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo pi0, PackageInfo pi1) {
                return pi0.packageName.compareTo(pi1.packageName);
            }
        });
        PackageManager pm = context.getPackageManager();
        String[] labels = new String[packages.size()];
        for (int i = 0; i < labels.length; i++) {
            PackageInfo pi = packages.get(i);
            labels[i] = pm.getApplicationLabel(pi.applicationInfo).toString().trim();
        }
        PackageInfo first = packages.get(0);
        return new AppUsageEntry(uid, first.packageName,
                Util.arrayToString(labels).replace(", ", ","), labels, first.versionCode);
    }

    private void onPackageChanged(Intent intent) {
        Uri data = intent.getData();
        String packageName = data != null ? data.getSchemeSpecificPart() : null;
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (packageName == null || uid == -1)
            return;
        if (Log.isLoggable(TAG_LOG, Log.DEBUG))
            Log.d(TAG_LOG, String.format("onPackageChanged: %s (package=%s, uid=%d, replacing=%s)",
                    intent.getAction(), packageName, uid, replacing));

        AppUsageEntry entry;
        boolean wasNew;
        synchronized (this) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                uidsByPackage.put(packageName, uid);
            } else if (replacing) {
                // The package comes back in the PACKAGE_ADDED that follows
                return;
            } else {
                uidsByPackage.remove(packageName);
            }
            if (uid == 1000)
                return; // special entry

            // Rebuild the entry from the packages the uid has now
            List<PackageInfo> packages = new ArrayList<PackageInfo>();
            PackageManager pm = context.getPackageManager();
            String[] packageNames = pm.getPackagesForUid(uid);
            if (packageNames != null) {
                for (String name : packageNames) {
                    // A removed package may still be listed
                    if (!uidsByPackage.containsKey(name))
                        continue;
                    try {
                        packages.add(pm.getPackageInfo(name, PackageManager.GET_PERMISSIONS));
                    } catch (PackageManager.NameNotFoundException e) {
                        // Gone meanwhile
                    }
                }
            }
            entry = packages.isEmpty() ? null : buildEntry(uid, packages);
            wasNew = entries.get(uid) == null;
            if (entry != null) {
                entries.put(uid, entry);
            } else if (!wasNew) {
                entries.remove(uid);
            } else {
                return; // not tracked
            }
            version++;
        }

        // Listeners are called without holding the registry lock
        for (AppUsageListener listener : getListeners()) {
            try {
                if (entry != null)
                    listener.onAppChanged(entry, wasNew, !wasNew);
                else
                    listener.onAppRemoved(uid);
            } catch (Exception e) {
                // A failing listener must not stop the others
                Log.w(TAG_LOG, String.format("Unable to notify app listener (uid=%d): %s", uid, e));
            }
        }
    }

    private List<AppUsageListener> getListeners() {
        List<AppUsageListener> result = new ArrayList<AppUsageListener>();
        synchronized (listeners) {
            Iterator<WeakReference<AppUsageListener>> it = listeners.iterator();
            while (it.hasNext()) {
                AppUsageListener listener = it.next().get();
                if (listener == null)
                    it.remove();
                else
                    result.add(listener);
            }
        }
        return result;
    }

    /**
     * Does nothing if the listener is already registered. A weak listener is only held through a
     * weak reference, so its owner must keep it alive.
     */
    public void addListener(AppUsageListener listener, boolean weak) {
        synchronized (listeners) {
            for (WeakReference<AppUsageListener> ref : listeners) {
                if (ref.get() == listener)
                    return;
            }
            listeners.add(new WeakReference<AppUsageListener>(listener));
            if (!weak)
                strongListeners.add(listener);
        }
    }

    public synchronized List<AppUsageEntry> listEntries() {
        List<AppUsageEntry> result = new ArrayList<AppUsageEntry>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            result.add(entries.valueAt(i));
        }
        return result;
    }

    /** A copy, by uid. */
    public synchronized SparseArray<AppUsageEntry> getInstalledApps() {
        return entries.clone();
    }

    /** Null for an unknown uid. */
    public synchronized AppUsageEntry getEntry(int uid) {
        return entries.get(uid);
    }

    /** -1 for an unknown package. */
    public synchronized int getUidForPackage(String packageName) {
        Integer uid = uidsByPackage.get(packageName);
        return uid != null ? uid : -1;
    }

    public int getOwnUid() {
        return Process.myUid();
    }

    public synchronized boolean isTracked(int uid) {
        return entries.get(uid) != null;
    }

    public synchronized int getVersion() {
        return version;
    }

    public int getSampleInterval() {
        return SAMPLE_INTERVAL_MS;
    }

    /**
     * Whether the app can be opened, that is whether its package has a launcher activity.
     */
    public static boolean isLaunchable(Context context, int uid, String packageName) {
        return uid >= 0 && packageName != null
                && context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Whether the system has an app info screen for this uid: pseudo-uids have none.
     */
    public static boolean hasAppInfo(int uid) {
        return uid >= 0;
    }

    public static void openAppInfo(Activity activity, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        activity.startActivity(intent);
    }

    /**
     * The context may be the application context, so the app is started in a new task.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Null when the package has no icon, e.g. for the pseudo-uids. */
    public static Drawable getIcon(Context context, int uid, String packageName) {
        if (uid < 0 || packageName == null)
            return null;
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Told when an app is added, changed or removed.
     */
    public interface AppUsageListener {
        /**
         * @param wasNew the uid had no entry before
         * @param updateLabelOnly the uid had an entry: only its package list and labels may have
         *                        changed
         */
        void onAppChanged(AppUsageEntry entry, boolean wasNew, boolean updateLabelOnly);

        void onAppRemoved(int uid);
    }

    /**
     * One app: a uid with the labels of all its packages.
     */
    public static final class AppUsageEntry {
        public int uid;
        public String packageName;
        /** Labels joined by ',' */
        public String labelText;
        public String[] labels;
        /** -1 when unknown. */
        public int versionCode;

        /**
         * @param labels null to split them from labelText
         */
        public AppUsageEntry(int uid, String packageName, String labelText, String[] labels,
                int versionCode) {
            this.uid = uid;
            this.packageName = packageName;
            this.labelText = labelText;
            this.labels = labels != null ? labels : labelText.split(",");
            this.versionCode = versionCode;
        }
    }
}
