package net.cyronor.android.g3watchdog;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
