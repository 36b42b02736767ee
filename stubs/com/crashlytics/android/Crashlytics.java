// Stand-in for Crashlytics crash reporting (not on Maven Central): custom keys are only logged with android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void setString(final String key, final String value) {
        Log.d(TAG, String.format("%s = %s", key, value));
    }
}
