// Stand-in for the ad manager (ad code not in this project): shows no ads, only logs the calls with android.util.Log.
package net.cyronor.android.g3watchdog.ads;

import android.util.Log;

import net.cyronor.android.g3watchdog.theme.ThemeSource;

public final class AdManager {

    private static final String TAG = "3gw.AdManager";

    /** Ad display policies of the real-time traffic screen (1-based, see values()). */
    public static final class AdDisplayPolicy {
        public static final int NORMAL = 1;
        public static final int INTERSTITIAL_ON_EXIT = 2;

        private AdDisplayPolicy() {
        }

        /** All policies, so that values()[policy - 1] == policy. */
        public static int[] values() {
            return new int[] { NORMAL, INTERSTITIAL_ON_EXIT };
        }
    }

    /** Ad display policies of the main screen (same numbering as AdDisplayPolicy). */
    public static final class Policy {
        public static final int PERSISTENT = AdDisplayPolicy.INTERSTITIAL_ON_EXIT;

        private Policy() {
        }
    }

    public enum Priority {
        NORMAL_PRIORITY,
        HIGH_PRIORITY
    }

    public enum State {
        HIDDEN,
        DISPLAYED
    }

    /** Policy used by the main screen. */
    public static final int DEFAULT_POLICY = AdDisplayPolicy.NORMAL;

    private static AdManager instance;

    public Priority priority = Priority.NORMAL_PRIORITY;
    public State state = State.HIDDEN;
    /** Theme source of the banner (main screen). */
    public ThemeSource themeSource = new ThemeSource();
    /** Theme source of the interstitial (real-time traffic screen). */
    public ThemeSource theme = new ThemeSource();

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public static void log(final String msg) {
        Log.d(TAG, msg);
    }

    /** Would show the banner once loaded; nothing is ever loaded. */
    public void showDelayed() {
        log("showDelayed: no ad to show");
    }

    public void hide() {
        state = State.HIDDEN;
        log("hide");
    }

    public void markDismissed() {
        state = State.HIDDEN;
        log("markDismissed");
    }

    /** Would show the exit ad; nothing is ever loaded. */
    public void onClientFinishing() {
        log("onClientFinishing: no exit ad to show");
    }

    /** Would show the interstitial; nothing is ever loaded. */
    public void showInterstitial() {
        log("showInterstitial: no interstitial to show");
    }
}
