/*
 * Wraps Android's NetworkStatsManager to read byte counts per network type and per app uid, and
 * manages the dialog that sends the user to grant usage access. The constructor refuses to run
 * below Marshmallow, and each stats query first calls ensureUsageAccess, which throws if the
 * usage-stats permission is missing. Each query runs once per subscriber id from getSubscriberIds,
 * and the results for all ids are summed. Two persistent flags live in TechParams under keys built
 * from the device model and SDK level: whether stats were ever seen for a network type, and
 * whether the permission request is hidden.
 */
package net.cyronor.android.g3watchdog.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.data.UsageStatsAdapter;
import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.sim.SimCardHelper;
import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Helper class to access the network usage statistics provided by
 * {@link NetworkStatsManager} on Android 6 Marshmallows and newer.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class NetworkStatsAdapter
{
    /**
     * Types of Android versions that matter to us.
     */
    public static final class AndroidVersion
    {
        /**
         * Used only to choose the invite text in showPermissionRequest; any value other than
         * LOLLIPOP or MARSHMALLOWS, including NOUGAT, gets the Nougat text.
         */
        public static final int LOLLIPOP = 1;
        public static final int MARSHMALLOWS = 2;
        public static final int NOUGAT = 3;
    }

    /**
     * Modes in which to display the permission request dialog.
     */
    public static final class DialogMode
    {
        /**
         * SHOW_ALWAYS ignores the stored hide flag, while the other modes respect it.
         * SHOW_WITH_NEUTRAL adds a "don't show again" button, and GRANT_ON_CONFIRM sets the hide
         * flag as soon as the user presses either OK or Cancel.
         */
        public static final int SHOW_ALWAYS = 1;
        public static final int SHOW_WITH_NEUTRAL = 2;
        public static final int GRANT_ON_CONFIRM = 3;
    }

    /**
     * Values returned by the permission request callback.
     */
    public static final class DialogResult
    {
        /**
         * SETTINGS follows OK, CANCEL follows Cancel and NEVER_ASK follows the neutral button;
         * closing the dialog any other way reports nothing, because no dismiss listener is set.
         */
        public static final int SETTINGS = 1;
        public static final int CANCEL = 2;
        public static final int NEVER_ASK = 3;
    }

    /**
     * Callback notified when permission dialog action has been taken.
     */
    public interface PermissionCallback
    {
        void onResult(int result);
    }

    /**
     * Built on the first call to getDontShowKey and returned unchanged by every later call.
     */
    private static String sKeyCache = null;
     
    /**
     * Used by both querySummaryUsage and queryUsageByUid; set once in the constructor.
     */
    private NetworkStatsManager mNetStatsMgr;
    private Context mContext;
    /**
     * Provides the primary subscriber id and the phone type for getSubscriberIds.
     */
    private TelephonyManager mTelMgr;

    //----------------------------------------------------------------------------

    public NetworkStatsAdapter(Context ctx)
    {
        // Fails fast with a LoggedException below Android 6, so callers check isSupported or
        // isUsageAccessAvailable before constructing.
        if (!SdkFlags.isMarshmallow)
        {
            throw new LoggedException(
                    "3gw.NetworkStatsAdapter",
                    "class AndroidUsageStatsAdapter requires Android 6 Marshmallows or newer");
        }

        mContext = ctx;
        mNetStatsMgr = (NetworkStatsManager)
                ctx.getSystemService(Context.NETWORK_STATS_SERVICE);
        mTelMgr = (TelephonyManager)
                ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }


    //----------------------------------------------------------------------------
    // API interface: API availability
    //----------------------------------------------------------------------------

    /**
     * Returns whether this class can be instantiated on current system.
     * <p/>
     *
     * Note: this method only checks OS version, caller must still check
     * {@link #isUsageAccessAvailable(android.content.Context)}.
     */
    public static boolean isSupported()
    {
        return SdkFlags.isMarshmallow;
    }

    /**
     * Returns whether this class is currently usable, ie can be instantiated
     * and permission has been granted.
     */
    public static boolean isUsageAccessAvailable(Context ctx)
    {
        return SdkFlags.isMarshmallow &&
                UsageStatsAdapter.hasUsageStatsPermission(ctx);
    }

    /**
     * Called at the start of each stats query. It throws a LoggedException naming methodName when
     * the permission is missing or the OS is older than Marshmallow.
     */
    private void ensureUsageAccess(String methodName)
    {
        if (!isUsageAccessAvailable(mContext))
        {
            throw new LoggedException(
                    "3gw.NetworkStatsAdapter",
                    "Method %s cannot currently be called "
                    + "(PACKAGE_USAGE_STATS permission not granted).",
                    methodName);
        }
    }

    /**
     * Returns whether stats are available for given network type. Once some
     * usage has been seen for today, availability is remembered in the tech
     * params.
     */
    public boolean updateAvailability(Context ctx, int networkType)
    {
        // The flag is sticky. Once stored as true it is returned without any query, and nothing
        // here resets it. While it is false, today's usage from the start of the day up to now is
        // queried; e.g. 0 bytes received and 1200 sent is enough to store true, while 0 and 0
        // leaves it false and triggers a new query on the next call.
        String key = availabilityKey(networkType);
        boolean hasAvail = TechParams.getBoolean(ctx, key, false);

        if (!hasAvail)
        {
            // Check for today
            long now = System.currentTimeMillis();
            // The end bound is the smaller of now and the start of the next day, which normally
            // keeps the window inside today.
            long todayMillis = Util.startOfDayMillis(now);
            long[] stats = getTotalUsage(networkType,
                    todayMillis,
                    Math.min(now, Util.nextDayStartMillis(todayMillis)));
            
            if (stats[0] != 0 || stats[1] != 0)
            {
                TechParams.putBoolean(ctx, key, true);
                hasAvail = true;
            }
        }
        
        return hasAvail;
    }
    
    /**
     * Unknown network types get an empty name. Example: TYPE_WIFI on model "Model X" at SDK level
     * 23 gives "nsIsAvailable:Wifi:Model_X:23"; spaces in the model are replaced so the key
     * contains none.
     */
    public static String availabilityKey(int networkType)
    {
        String networkTypeName =
                networkType == ConnectivityManager.TYPE_WIFI ? "Wifi" :
                (networkType == ConnectivityManager.TYPE_MOBILE ? "Mobile" :
                (networkType == ConnectivityManager.TYPE_WIMAX ? "Wimax" : ""));
        return String.format("nsIsAvailable:%s:%s:%d",
                networkTypeName,
                Build.MODEL.replace(" ", "_"),
                SdkFlags.sdkInt);
    }


    //----------------------------------------------------------------------------
    // API interface: permission handling
    //----------------------------------------------------------------------------

    /**
     * Returns whether the PACKAGE_USAGE_STATS permission has been granted.
     */
    public static boolean hasUsageAccess(Context ctx)
    {
        return UsageStatsAdapter.hasUsageStatsPermission(ctx);
    }

    /**
     * Shows a dialog inviting the user to open the "Usage Access" settings
     * page in order to grant the PACKAGE_USAGE_STATS permission to current
     * app.
     * <p/>
     *
     * Returns {@code FALSE} without showing anything if that settings page
     * is not available, or if the user asked not to show the request again
     * and the dialog mode is not {@link DialogMode#SHOW_ALWAYS}.
     *
     * @param act {@link Activity} used to display the dialog.
     * @param androidVersion current Android version. Used to tailor the text
     *                       to user.
     * @param dialogMode Display mode of the dialog, see {@link DialogMode}.
     * @param callback if non-null notified when permission request is handled.
     */
    public static boolean showPermissionRequest(final Activity act, int androidVersion,
                                                final int dialogMode,
                                                final PermissionCallback callback)
    {
        // The return value only tells whether a dialog was shown; the user's choice arrives later
        // through callback.
        boolean asked = false;
        final Context ctx = act;
        
        if (UsageStatsAdapter.isUsageAccessSettingsAvailable(act) &&
            (dialogMode == DialogMode.SHOW_ALWAYS ||
             !isPermissionRequestHidden(ctx)))
        {
            LayoutInflater factory = (LayoutInflater)
                    act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The activity's root view is passed only to supply layout parameters; attachToRoot is
            // false, and the dialog attaches the view through setView.
            View v = factory.inflate(
                    R.layout.grant_app_stats_perm_marshmallows_dialog,
                    (ViewGroup)act.findViewById(R.id.root), false);

            // Update text
            TextView tv = (TextView)v.findViewById(R.id.pusPermGrantInvite);
            int inviteResId;

            switch (androidVersion)
            {
                case AndroidVersion.LOLLIPOP:
                    inviteResId = R.string.pusPermGrantInviteLollipop;
                    break;
                case AndroidVersion.MARSHMALLOWS:
                    inviteResId = R.string.pusPermGrantInviteMarshmallows;
                    break;
                default:
                    inviteResId = R.string.pusPermGrantInviteNougat;
                    break;
            }

            // The version-specific text and the common text are joined with a double HTML line
            // break and rendered through Html.fromHtml, so both string resources may contain
            // simple HTML markup.
            String invite = act.getString(inviteResId);
            invite += "<br /><br />";
            invite += act.getString(R.string.pusPermGrantInviteCommon);
            tv.setText(Html.fromHtml(invite));

            AlertDialog.Builder bld = new AlertDialog.Builder(act);

            // Create the alert box
            bld.setIcon(R.drawable.app_icon).setView(v)
                    .setTitle(R.string.permissionRequest)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int id)
                                {
                                    // Only GRANT_ON_CONFIRM treats Cancel as final; in the other
                                    // modes the request can appear again on the next call.
                                    if (dialogMode ==
                                            DialogMode.GRANT_ON_CONFIRM)
                                    {
                                        TechParams.putBoolean(ctx,
                                                getDontShowKey(), true);
                                    }
                                    Util.showToastResource(ctx,
                                            R.string.cancelled,
                                            500L);
                                    if (callback != null)
                                    {
                                        callback.onResult(
                                                DialogResult.CANCEL);
                                    }
                                }
                            })
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id)
                                {
                                    try
                                    {
                                        // If starting the usage-access settings screen throws,
                                        // manual grant instructions are shown instead, and the
                                        // callback still reports SETTINGS.
                                        Intent settings = new Intent(
                                                Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                        act.startActivity(settings);
                                    }
                                    catch (Exception e)
                                    {
                                        UsageStatsAdapter.showManualGrantHelp(act);
                                    }

                                    if (dialogMode ==
                                            DialogMode.GRANT_ON_CONFIRM)
                                    {
                                        TechParams.putBoolean(ctx,
                                                getDontShowKey(), true);
                                    }
                                    if (callback != null)
                                    {
                                        callback.onResult(
                                                DialogResult.SETTINGS);
                                    }
                                }
                            });

            // The neutral button exists only in this mode, and it sets the hide flag no matter
            // what the user chose before.
            if (dialogMode == DialogMode.SHOW_WITH_NEUTRAL)
            {
                bld.setNeutralButton(R.string.dontShowAgain,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                TechParams.putBoolean(ctx, getDontShowKey(), true);
                                if (callback != null)
                                {
                                    callback.onResult(DialogResult.NEVER_ASK);
                                }
                            }
                        });
            }

            bld.create().show();
            asked = true;
        }
        
        return asked;
    }

    /**
     * Same as the four-argument form with no callback, so the user's choice is not reported back.
     */
    public static boolean showPermissionRequest(Activity act, int androidVersion,
                                                final int dialogMode)
    {
        return showPermissionRequest(act, androidVersion, dialogMode, null);
    }

    /** @return whether to hide the permission request dialog */
    public static boolean isPermissionRequestHidden(Context ctx)
    {
        return TechParams.getBoolean(ctx, getDontShowKey(), false);
    }

    /**
     * Example: on model "Model X" at SDK level 23 the key is
     * "networkStatsDontShowPermRequest:Model_X:23".
     */
    private static String getDontShowKey()
    {
        if (sKeyCache == null)
        {
            sKeyCache = String.format("%s:%s:%d",
                    "networkStatsDontShowPermRequest",
                    Build.MODEL.replace(" ", "_"),
                    SdkFlags.sdkInt);
        }
        return sKeyCache;
    }


    //----------------------------------------------------------------------------
    // API interface: get interface stats
    //----------------------------------------------------------------------------

    /**
     * Returns total receive/transmit byte count for given network type,
     * summed over all its subscriber ids.
     */
    public final long[] getTotalUsage(int networkType, long startTime, long endTime)
    {
        // stats[0] is received bytes and stats[1] is sent bytes. A subscriber id whose query fails
        // contributes nothing, so the result is {0, 0} rather than null when every query fails.
        // Example: two ids reporting {100, 40} and {50, 10} give {150, 50}.
        long[] stats = new long[] {0, 0};

        for (String subscriberId : getSubscriberIds(networkType))
        {
            long subscriberUsage[] = querySummaryUsage(networkType, subscriberId, startTime, endTime);

            if (subscriberUsage != null)
            {
                stats[0] += subscriberUsage[0];
                stats[1] += subscriberUsage[1];
            }
        }

        return stats;
    }

    public final long[] querySummaryUsage(int networkType, String subscriberId, 
                                           long startTime, long endTime)
    {
        // Throws before any system call if usage access is missing.
        ensureUsageAccess("getSummaryUsage");

        NetworkStats.Bucket summary = null;

        try
        {
            // Exceptions from the system service are logged and turn into a null return, which
            // getTotalUsage skips.
            summary = mNetStatsMgr.querySummaryForUser(networkType,
                    subscriberId,
                    startTime, endTime);
        }
        catch (Exception e)
        {
            // Log and ignore errors
            Log.e("3gw.NetworkStatsAdapter", String.format(
                    "Can't call NetworkStatsManager.querySummaryForUser(): %s", e));
        }

        return summary == null ? null :
                new long[] { summary.getRxBytes(), summary.getTxBytes() };
    }


    //----------------------------------------------------------------------------
    // API interface: get App stats
    //----------------------------------------------------------------------------

    /**
     * Returns received/sent byte counts per uid for given network type,
     * summed over all its subscriber ids, as pairs of
     * (<uid>, [<recv>, <sent>]). Returns null if no query succeeded.
     */
    public final Map<Integer, long[]> getUsageByUid(int networkType,
                                                    long startTime,
                                                    long endTime)
    {
        // The first non-null map from a subscriber id becomes the accumulator, and later maps are
        // merged into it. Arrays already present are increased in place, and uids not yet present
        // are inserted with their own arrays. The result stays null only if every query failed.
        Map<Integer, long[]> byUidMap = null;

        for (String subscriberId : getSubscriberIds(networkType))
        {
            Map<Integer, long[]> usageMap =
                    queryUsageByUid(networkType,
                            subscriberId,
                            startTime, endTime);

            if (usageMap != null)
            {
                if (byUidMap == null)
                {
                    byUidMap = usageMap;
                }
                else
                {
                    for (Map.Entry<Integer, long[]> me : usageMap.entrySet())
                    {
                        Integer uid = me.getKey();
                        long[] values = me.getValue();
                        
                        long[] oldValues = byUidMap.get(uid);

                        // Example: uid 10050 with {100, 20} in the first map and {30, 5} in the
                        // second ends as {130, 25}.
                        if (oldValues != null)
                        {
                            oldValues[0] += values[0];
                            oldValues[1] += values[1];
                        }
                        else
                        {
                            byUidMap.put(uid, values);
                        }
                    }
                }
            }
        }

        return byUidMap;
    }

    private Map<Integer, long[]> queryUsageByUid(int networkType, String subscriberId,
                                                  long startTime, long endTime)
    {
        ensureUsageAccess("getUsageByApp");

        Map<Integer, long[]> byUidMap = null;
        NetworkStats ns = null;

        try
        {
            ns = mNetStatsMgr.querySummary(networkType, subscriberId, 
                    startTime, endTime);
        }
        catch (Exception e)
        {
            // Log and ignore errors
            Log.e("3gw.NetworkStatsAdapter", String.format(
                    "Can't call querySummary(): %s", e));
        }

        if (ns != null)
        {
            // A successful query with no buckets yields an empty map, which getUsageByUid treats
            // differently from the null returned when the query fails.
            byUidMap = new Hashtable<Integer, long[]>();

            // A single Bucket is reused; getNextBucket overwrites it on each pass, so its values
            // are copied into new arrays before the next call.
            NetworkStats.Bucket b = new NetworkStats.Bucket();

            while (ns.hasNextBucket())
            {
                ns.getNextBucket(b);

                int uid = b.getUid();
                long recv = b.getRxBytes();
                long sent = b.getTxBytes();

                // The summary can hold several buckets for the same uid, so they are summed:
                // buckets {100, 20} and {50, 5} for one uid give {150, 25}.
                long[] oldValues = byUidMap.get(uid);

                if (oldValues == null)
                {
                    byUidMap.put(uid, new long[] { recv, sent });
                }
                else
                {
                    byUidMap.put(uid, new long[] { oldValues[0] + recv,
                            oldValues[1] + sent });
                }
            }
            // Releases the NetworkStats object once all buckets have been read.
            ns.close();
        }

        return byUidMap;
    }

    /**
     * Returns subscriber ids associated to given network type. For Wifi the
     * only id is {@code null}; for mobile on GSM phones the ids of the other
     * SIM cards are added.
     */
    private List<String> getSubscriberIds(int networkType)
    {
        List<String> subIds = new ArrayList<>();
        
        if (NetTypes.isWifi(networkType))
        {
            subIds.add(null);
        }
        else
        {
            // For every non-Wifi type the telephony subscriber id comes first and is added
            // whatever its value, so the query always runs at least once.
            String tplSubscriberId = mTelMgr.getSubscriberId();
            subIds.add(tplSubscriberId);
            
            // Let's deal with Dual-SIM
            if (NetTypes.isMobile(networkType) &&
                mTelMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
            {
                SimCardHelper.SimInfo[] sims = SimCardHelper.getSimInfos(mContext);
                
                for (SimCardHelper.SimInfo si : sims)
                {
                    // An IMSI of 0 is skipped, and an IMSI equal to the telephony id is not added
                    // again, so a SIM already covered by the first id is queried only once.
                    if (si.imsi != 0)
                    {
                        String imsi = Long.toString(si.imsi);
                        if (!imsi.equals(tplSubscriberId))
                        {
                            subIds.add(imsi);
                        }
                    }
                }
            }
        }

        return subIds;
    }
}
