package net.cyronor.android.g3watchdog;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import net.cyronor.android.g3watchdog.util.AppVariant.Variant;
import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Default {@link ParamsManager.ParamsUpdateListener} which displays the alert message and
 * gives access to some parameters.
 */
public final class AlertParamsListener
  implements ParamsManager.ParamsUpdateListener
{
    /** Parameters domain: "dev" for a development build, "prod" otherwise. */
    public static final String environment = AppConstants.buildType == Variant.DEV ? "dev" : "prod";

    /** {@link ParamsManager} for retrieving parameters. */
    public ParamsManager params;

    /** Constructor */
    public AlertParamsListener(ParamsManager params)
    {
        this.params = params;
    }

    /**
     * Show alert message if defined, only ONCE for the currently known message (the
     * alertMsgShown flag is reset when the message changes).
     */
    public final void showAlertMessage(Context context)
    {
        String msg = params.getParam(ALERT_MESSAGE_KEY);
        // An empty message is treated the same as no message.
        if (null == msg || msg.length() <= 0)
            msg = null;

        if (null != msg) {
            // The flag is set only after the dialog is shown without error, so a failure is
            // retried on the next call.
            if (!TechParams.getBoolean(context, "alertMsgShown", false)) {
                try {
                    Util.showAlertDialog(context, context.getText(R.string.g3wAlertTitle), msg);
                    TechParams.putBoolean(context, "alertMsgShown", true);
                }
                catch (Exception ignored) {
                    if (Log.isLoggable(TAG, Log.WARN))
                        Log.w(TAG, String.format("Can't show alert msg: %s", ignored));
                }
            }
        }
    }

    /** Maximum execution time, in seconds. */
    public final int getMaxExecTimeSecs()
    {
        // There is no default. getIntParam throws when the key is missing, and a non-numeric value
        // throws NumberFormatException.
        int maxExecTimeSecs = params.getIntParam(MAX_EXEC_TIME_SECS_KEY);
        return maxExecTimeSecs;
    }

    /** Interval in seconds between backups. */
    public final int getBackupIntervalSecs()
    {
        int intervalSecs = params.getIntParam(BACKUP_INTERVAL_SECS_KEY);
        return intervalSecs;
    }

    /** Called by {@link ParamsManager} when parameters are updated. */
    @Override
    public final void onParamsUpdated(Context context,
                                      Map<String, String> oldParams,
                                      Map<String, String> newParams)
    {
        // Message of the day: reset 1st time shown if its contents have changed
        {
            String oldMsg = oldParams.get(MSG_OF_THE_DAY_KEY);
            String newMsg = newParams.get(MSG_OF_THE_DAY_KEY);
            // This comparison handles nulls: null→"x" and "x"→null count as changed, while
            // null→null does not.
            boolean hasChanged = null != oldMsg ? !oldMsg.equals(newMsg) : null != newMsg;
            if (hasChanged)
                TechParams.remove(context, "msgOfTheDayShown");
        }

        // Alert message: reset 1st time shown if its contents have changed, and show it
        {
            String oldMsg = oldParams.get(ALERT_MESSAGE_KEY);
            String newMsg = newParams.get(ALERT_MESSAGE_KEY);
            boolean hasChanged = null != oldMsg ? !oldMsg.equals(newMsg) : null != newMsg;
            if (hasChanged) {
                // The flag is cleared before showAlertMessage, so the new message is shown once
                // right away.
                TechParams.remove(context, "alertMsgShown");
                showAlertMessage(context);
            }
        }
    }

    /** This debug tag is used for the log entries that appear in the Android log (visible
     * with the 'logcat' command)
     */
    private static final String            TAG                       = "3gw.Params";

    /** Names of the special parameters used above. */
    private static final String ALERT_MESSAGE_KEY = "gen.alertMsg";
    private static final String BACKUP_INTERVAL_SECS_KEY = "alix.dc.backupIntervalSecs";
    private static final String MAX_EXEC_TIME_SECS_KEY = "alix.rdo.maxExecTimeSecs";
    private static final String MSG_OF_THE_DAY_KEY           = "gen.msgOfTheDay";
}
