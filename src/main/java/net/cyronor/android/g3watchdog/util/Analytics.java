package net.cyronor.android.g3watchdog.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics {

    /** Logs a click event without value **/
    public static void logClick(final Context ctx, final String eventName) {
        logEvent(ctx, "Click", eventName, null);
    }

    /** Logs a click event with a value **/
    public static void logClickAction(final Context ctx, final String eventName, final String value) {
        logEvent(ctx, "Click", eventName, value);
    }

    /**
     * @param ctx Either an Activity or an other context (typically, the application)
     * @param iCategory The event category
     * @param eventName The action that is performed (only written to the log)
     * @param eventValue A value associated with the event
     **/
    public static void logEvent(final Context ctx, final String iCategory, final String eventName,
            final String eventValue) {
        // Only an Activity context also sets the current screen; other contexts just log the
        // event.
        final FirebaseAnalytics fa = FirebaseAnalytics.getInstance(ctx);
        if (ctx instanceof Activity) {
            // Every "Activity" in the simple class name is removed, e.g. "MainActivity" becomes
            // "Main".
            final String iScreenName = ctx.getClass().getSimpleName().replace(
                    "Activity", "");
            // eventName appears only in this log line and is not sent with the event.
            Log.d("FA", String.format("Screen Name: %s, Category: %s, Action: %s, Value: %s",
                    iScreenName, iCategory, eventName, eventValue));

            fa.setCurrentScreen((Activity) ctx, iScreenName, null /* class override */);
        }

        final Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, iCategory);
        params.putString(FirebaseAnalytics.Param.VALUE, eventValue);
        // Every event is sent as "screen_view", carrying the category and the value; a null value
        // is stored as null.
        fa.logEvent("screen_view", params);
    }

    public static void logScreen(final Activity context, final String iAction) {
        String iScreenName = context.getClass().getSimpleName().replace("Activity", "");
        if(iAction!=null) {
            // e.g. "Main" with action "Refresh" gives "Main - Refresh".
            iScreenName+=" - "+iAction;
        }

        Log.d("FA", "Screen Name: " + iScreenName);
        final FirebaseAnalytics fa = FirebaseAnalytics.getInstance(context);
        fa.setCurrentScreen(context, iScreenName, null /* class override */);
        fa.logEvent("screen_view",null);
    }
}
