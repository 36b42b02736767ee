package net.cyronor.android.g3watchdog.util;

/**
 * Has no members. The activity-finishing click listener is ActivityUtils$1.
 */
public final class ActivityUtils {

}
