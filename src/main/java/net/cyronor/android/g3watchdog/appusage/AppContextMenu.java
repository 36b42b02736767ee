/*
 * Shows the dialog that opens when an app in the usage list is tapped. The special uid -100 gets a
 * fixed two-paragraph description dialog. For any other uid, the code first checks that the uid
 * still maps to an installed package and to an AppUsageManager entry; if either has vanished, it
 * returns false. Otherwise it gathers up to three optional sections (stats, info, open) into a
 * text map. It then inflates app_menu, hides the sections that have no text and wires their click
 * handlers to the captured activity, dialog and package name.
 */
package net.cyronor.android.g3watchdog.appusage;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import net.cyronor.android.g3watchdog.AppConstants;
import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.data.AppWatcher;
import net.cyronor.android.g3watchdog.net.NetworkStatsAdapter;
import net.cyronor.android.g3watchdog.report.AppUsageUpdater;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;
import net.cyronor.android.g3watchdog.util.AppVariant;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * App contextual menu displayed when the user taps an item in the app usage list.
 */
public final class AppContextMenu {

    private static enum MenuAction { APP_STATS, APP_OPEN, APP_INFO };

    /**
     * Show contextual menu
     *
     * @param appUid ID of app whose menu shall be shown;
     *               special value -100 is for representing UFO;
     * @param period period to use to display app stats
     * @param activity parent activity of the contextual menu
     * @return true if menu was handled (false otherwise, for example when app disappeared while user was
     *              physically tapping the menu)
     */
    public static boolean showAppContextMenu(final int appUid, final Period period, final Activity activity) {
        if(appUid == -100) {
            // Special behavior for UFO
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View layout = layoutInflater.inflate(R.layout.ufo_desc_dialog,
                    (ViewGroup) activity.findViewById(R.id.root));
            TextView desc = (TextView) layout.findViewById(R.id.ubaUfoDesc);
            desc.setText(Util.formatHtml(activity, R.string.ubaUfoDesc));
            desc = (TextView) layout.findViewById(R.id.ubaUfoDesc2);
            desc.setText(Util.formatHtml(activity, R.string.ubaUfoDesc2));

            new AlertDialog.Builder(activity)
                .setIcon(R.drawable.info)
                .setView(layout)
                .setTitle(R.string.appName)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();

            return true;
        }

        final AppUsageManager appUsage = AppUsageManager.getInstance();

        // A null entry here, or an entry without a package name, sends the method to the vanished
        // branch below.
        AppUsageManager.AppUsageEntry appInfo = appUsage.entries.get(appUid);

        String packageName = appInfo != null ? appInfo.packageName : null;
        // Asking PackageManager again catches an app that was uninstalled after the entry was
        // cached, for example while the user's finger was still on the screen.
        if(packageName != null) {
            try {
                // A thrown exception or a null result means the UID has gone.
                if(activity.getPackageManager().getPackagesForUid(appUid) == null) {
                    packageName = null;
                }
            }
            catch(Exception e) {
                packageName = null;
            }
        }
        if(packageName == null) {
            // Package or UID has disappeared while user is physically tapping the menu
            if (Log.isLoggable("3gw.AppUsageUtil", Log.WARN)) {
                Log.w("3gw.AppUsageUtil",
                        String.format("showAppContextualMenu: package (id=%d) vanished", appUid));
            }
            return false;
        }

        // Use the entry registered for the package name
        appInfo = appUsage.entries.get(appUsage.getUidForPackage(packageName));
        // This second lookup goes by package name, so it can return a different entry than the
        // lookup by appUid. The assert only runs when assertions are enabled, so the null check
        // below is what actually rejects a missing entry.
        assert appInfo == null || appInfo.packageName.equals(packageName);

        if(appInfo == null) {
            return false;
        }

        // Requires labels to hold at least one element; the first label becomes the dialog title.
        final String appName = appInfo.labels[0];

        // Prepare commands
        boolean launchable = AppUsageManager.isLaunchable(appUsage.context, appUid, packageName);

        // The presence of a key ("stats", "info" or "open") later decides whether the matching
        // TextView is filled or hidden. An empty map ends the method before any dialog is built.
        Map<String,String> texts = new HashMap<String,String>();
        Map<Integer,MenuAction> menuContent = new Hashtable<Integer,MenuAction>();

        // A labelled block lets each early break skip the whole stats section, leaving no "stats"
        // key, so the stats view is hidden.
        statsBlock: {
            // Stats are only shown when the usage updater is available
            if(!AppUsageUpdater.isAvailable(activity))
                break statsBlock;
            StdAppUsageUpdater updater = StdAppUsageUpdater.getOrCreate(activity);
            AppUsage appStats = updater.getAppByUid(appUid);
            if(appStats == null)
                break statsBlock;

            menuContent.put(menuContent.size(), MenuAction.APP_STATS);
            long total = appStats.getTotal(period, NetworkType.LOCAL);
            // A total of zero or less selects the "no usage" string rather than a formatted size.
            String rttAppMobileUsedStr = total > 0
                    ? activity.getString(R.string.rttAppMobileUsed, Util.humanizeSizeShort(total))
                    : activity.getString(R.string.rttAppNoMobileUsed);
            total = appStats.getTotal(period, NetworkType.WIFI);
            String rttAppWifiUsedStr = total > 0
                    ? activity.getString(R.string.rttAppWifiUsed, Util.humanizeSizeShort(total))
                    : activity.getString(R.string.rttAppNoWifiUsed);

            // Indexed by the period's ordinal, so periodSums must follow Period's declaration
            // order; the value is used as milliseconds.
            long durationMs = appStats.periodSums[period.ordinal()];

            String statsText = "";
            // There is no default case, so any other period leaves the heading empty and the text
            // starts with ":".
            switch (period) {
                case PLAN:
                    statsText = activity.getText(R.string.plan).toString();
                    break;
                case DAY:
                    statsText = activity.getText(R.string.today).toString();
                    break;
                case WEEK:
                    statsText = activity.getText(R.string.week).toString();
                    break;
                case MONTH:
                    statsText = activity.getText(R.string.month).toString();
                    break;
            }
            // For DAY this gives, for example, "<today>:\n. <mobile line>\n. <wifi line>", one
            // bulleted line per network type.
            statsText = String.format("%s:\n. %s\n. %s",
                    statsText, rttAppMobileUsedStr, rttAppWifiUsedStr);

            // The raw session count line is only added for dev builds and the two log build
            // variants.
            boolean showSessionCount = AppConstants.isDevBuild
                    || AppConstants.buildType == AppVariant.Variant.ADS_ALIX_LOGS
                    || AppConstants.buildType == AppVariant.Variant.GOOGLE_PLAY_ALIX_LOGS;
            // Visit time is only added for launchable apps while tracking is enabled; durationMs
            // of 0 selects the "not visited" string.
            if (launchable && AppWatcher.isTrackingEnabled(activity)) {
                statsText = String.format("%s\n. %s", statsText, durationMs > 0
                        ? activity.getString(R.string.rttAppVisited,
                            Util.humanizeDuration(activity, durationMs))
                        : activity.getString(R.string.rttAppNotVisited));
                if (showSessionCount) {
                    statsText = String.format("%s\n. Session cnt: %d", statsText,
                            appStats.periodCounts[period.ordinal()]);
                }
            }
            texts.put("stats", statsText);
        }

        if(AppUsageManager.hasAppInfo(appUid)) {
            menuContent.put(menuContent.size(), MenuAction.APP_INFO);
            texts.put("info", activity.getString(R.string.rttAppInfo));
        }

        // Our own app is never offered in the 'open' command
        if(launchable && !packageName.equals(activity.getPackageName())) {
            menuContent.put(menuContent.size(), MenuAction.APP_OPEN);
            texts.put("open", activity.getString(R.string.rttAppOpen));
        }

        // Returns true because the app still exists; there is simply nothing to offer.
        if(texts.isEmpty()) {
            // Even 'Info' is not available
            return true;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflated without a parent. The dialog attaches it only when shown, which is why
        // getParent() is read after show().
        final View layout = layoutInflater.inflate(R.layout.app_menu, null);

        builder.setView(layout);
        String title = appName;
        // In dev builds the uid is appended, for example "Maps (10123)".
        if(AppConstants.isDevBuild) title = String.format("%s (%d)", title, appUid);
        builder.setTitle(title);

        Drawable appIcon = AppUsageManager.getIcon(activity, appUid, appInfo.packageName);
        if (appIcon != null) {
            builder.setIcon(appIcon);
        }

        final AlertDialog dialog = builder.create();

        if (appIcon != null) {
            // The icon is set on both the builder and the created dialog.
            dialog.setIcon(appIcon);
        }

        // show() must come before the findViewById calls below and before getParent(), because the
        // dialog's content is attached on show.
        dialog.show();
        ViewGroup layoutParent = (ViewGroup) layout.getParent();

        // Remove margins around the dialog (use all available space)
        layoutParent.setPadding(0, 0, 0, 0);

        final TextView stats = (TextView) dialog.findViewById(R.id.stats);
        final TextView askForPerm = (TextView) dialog.findViewById(R.id.askForPerm);
        final TextView info = (TextView) dialog.findViewById(R.id.info);
        final TextView open = (TextView) dialog.findViewById(R.id.open);

        if(texts.get("stats") != null)
            stats.setText(texts.get("stats"));
        else
            stats.setVisibility(View.GONE);

        if(texts.get("info") != null)
            info.setText(texts.get("info"));
        else
            info.setVisibility(View.GONE);

        if(texts.get("open") != null)
            open.setText(texts.get("open"));
        else
            open.setVisibility(View.GONE);

        // The permission request is only offered while tracking is not enabled
        if(AppWatcher.isTrackingEnabled(activity))
            askForPerm.setVisibility(View.GONE);

        // The listener is attached even when the view is hidden. Clicking it opens the permission
        // request and closes this dialog.
        askForPerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask for permission
                NetworkStatsAdapter.showPermissionRequest(activity,
                        NetworkStatsAdapter.AndroidVersion.LOLLIPOP,
                        NetworkStatsAdapter.DialogMode.SHOW_ALWAYS);
                dialog.dismiss();
            }
        });
        // packageName is reassigned above, so a final copy is needed for the anonymous listeners
        // to capture.
        final String selectedPackage = packageName;
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other two handlers, this one leaves the dialog open.
                AppUsageManager.openAppInfo(activity, selectedPackage);
            }
        });
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches through the manager's stored context, not the activity, then closes the
                // dialog.
                AppUsageManager.openApp(appUsage.context, selectedPackage);
                dialog.dismiss();
            }
        });

        return true;
    }
}
