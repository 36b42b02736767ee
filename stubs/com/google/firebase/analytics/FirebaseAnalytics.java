// Stand-in for Firebase Analytics (not on Maven Central): logs screens and events with android.util.Log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    /** Event parameter names. */
    public static final class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String VALUE = "value";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    /** Returns the single instance; the context is not needed since nothing is sent. */
    public static synchronized FirebaseAnalytics getInstance(final Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setCurrentScreen(final Activity activity, final String screenName,
            final String screenClassOverride) {
        final String screenClass = (screenClassOverride != null) ? screenClassOverride
                : ((activity != null) ? activity.getClass().getSimpleName() : null);
        // Only logs; the real FirebaseAnalytics records this as the current screen for its
        // analytics.
        Log.d(TAG, String.format("screen: %s (class %s)", screenName, screenClass));
    }

    @SuppressWarnings("deprecation")
    public void logEvent(final String name, final Bundle params) {
        final StringBuilder buf = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(key).append('=').append(params.get(key));
            }
        }
        // Only logs; the real logEvent records the event and sends it to Firebase Analytics.
        Log.d(TAG, String.format("event: %s {%s}", name, buf));
    }
}
