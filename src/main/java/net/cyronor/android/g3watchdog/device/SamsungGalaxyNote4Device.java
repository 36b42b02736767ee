/*
 * Profile that changes the old-interface default from API 21 and the data interface on API 19 and
 * above. TrafficStats is left to the parent.
 */
package net.cyronor.android.g3watchdog.device;

import android.os.Build;

/**
 * Samsung Galaxy Note 4
 */
public final class SamsungGalaxyNote4Device extends DefaultDeviceProfile {

    public SamsungGalaxyNote4Device() {
        super(new String[]{"SM-N910F", "SM-N910C", "SM-N910*"}, "Samsung Galaxy Note 4");
    }

    @Override
    public final boolean useTrafficStatsFunctions(DeviceContext ctx) {
        // Only delegates; final keeps the parent's answer fixed for this profile.
        return super.useTrafficStatsFunctions(ctx);
    }

    @Override
    public final boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // From API 21 the old counting interface becomes the default.
        return ctx.isApi21OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }

    @Override
    public final String getDataInterface(DeviceContext ctx) {
        // API 19 exactly gives rmnet_data0 for every model in the list.
        if (ctx.apiLevel == Build.VERSION_CODES.KITKAT) {
            return "rmnet_data0";
        } else if(ctx.apiLevel >= Build.VERSION_CODES.KITKAT_WATCH && Build.MODEL != null && Build.MODEL.startsWith("SM-N910F")) {
            return "rmnet_data0";
        } else {
            return super.getDataInterface(ctx);
        }
    }

}
