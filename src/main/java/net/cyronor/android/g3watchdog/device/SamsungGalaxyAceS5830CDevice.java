/*
 * Variant of the Ace profile for three exact model names; it replaces only the data and tether
 * interface choices.
 */
package net.cyronor.android.g3watchdog.device;

import android.os.Build;

/**
 * Samsung GT-S5830C Galaxy Ace (others: GT-S5830i, GT-S5830M)
 */
public final class SamsungGalaxyAceS5830CDevice extends SamsungGalaxyAceDevice {

    public SamsungGalaxyAceS5830CDevice() {
        super(new String[]{"GT-S5830C", "GT-S5830i", "GT-S5830M"}, "Samsung Galaxy Ace S5830C, S5830I or S5830M");
    }

    @Override
    public final String getDataInterface(DeviceContext ctx) {
        // From API 10 the answer is rmnet0. Below that it falls through to the generic Galaxy
        // rule, which gives pdp0 when isBelowApi14() holds.
        return ctx.apiLevel >= Build.VERSION_CODES.GINGERBREAD_MR1 ? "rmnet0" : super.getDataInterface(ctx);
    }

    @Override
    public final String getTetherInterface(DeviceContext ctx) {
        // Uses the defaultProfile object instead of the parent Ace profile's fixed wlan0.
        return defaultProfile.getTetherInterface(ctx);
    }
}
