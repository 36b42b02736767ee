/*
 * Ace variant whose data interface switches to rmnet0 one level earlier than the S5830C profile,
 * with the tether interface taken from defaultProfile.
 */
package net.cyronor.android.g3watchdog.device;

import android.os.Build;

/**
 * Samsung Galaxy Ace VE (S5839)
 */
public final class SamsungGalaxyAceVeDevice extends SamsungGalaxyAceDevice {

    public SamsungGalaxyAceVeDevice() {
        super(new String[]{"GT-S5839i", "GT-S5839*"}, "Samsung Galaxy Ace VE (S5839)");
    }

    @Override
    public final String getDataInterface(DeviceContext ctx) {
        // The threshold is API 9; below it the generic Galaxy pdp0 rule applies.
        return ctx.apiLevel >= Build.VERSION_CODES.GINGERBREAD ? "rmnet0" : super.getDataInterface(ctx);
    }

    @Override
    public final String getTetherInterface(DeviceContext ctx) {
        // Bypasses the parent Ace profile's wlan0 answer.
        return defaultProfile.getTetherInterface(ctx);
    }
}
