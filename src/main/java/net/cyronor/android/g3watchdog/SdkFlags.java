package net.cyronor.android.g3watchdog;

import android.os.Build;

import net.cyronor.android.g3watchdog.device.DeviceManager;
import net.cyronor.android.g3watchdog.device.DeviceProfile;

/**
 * All values are computed once, when the class is first loaded. currentDeviceProfile requires
 * DeviceManager to be usable at that moment.
 */
public final class SdkFlags
{

    /** Current device profile. */
    public static final DeviceProfile currentDeviceProfile = DeviceManager.getInstance().currentProfile;

    public static final int sdkInt = Build.VERSION.SDK_INT;

    /**
     * FROYO is API 8, so this flag is true only on API 7 and below.
     */
    public static final boolean isBeforeFroyo  = sdkInt < Build.VERSION_CODES.FROYO;
    /** Android 5.0+. */
    public static final boolean isLollipop     = sdkInt >= Build.VERSION_CODES.LOLLIPOP;
    /** Android 6.0+. */
    public static final boolean isMarshmallow  = sdkInt >= Build.VERSION_CODES.M;
    /** Android 7.0+. */
    public static final boolean isNougat	   = sdkInt >= Build.VERSION_CODES.N;

}
