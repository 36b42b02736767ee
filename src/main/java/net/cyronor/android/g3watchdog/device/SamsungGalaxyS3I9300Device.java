/*
 * Variant of the S3 profile whose TrafficStats and old-interface answers change only when
 * isApi14() holds. Its 0.38.8 upgrade rewrites the counting setting by level.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Samsung Galaxy S3 GT-I9300
 */
public final class SamsungGalaxyS3I9300Device extends SamsungGalaxyS3Device {

    public SamsungGalaxyS3I9300Device() {
        super(new String[]{"GT-I9300", "GT-I9300*"}, "Samsung Galaxy S3 GT-I9300");
    }

    @Override
    public final boolean useTrafficStatsFunctions(DeviceContext ctx) {
        // Only the isApi14() case is overridden; every other level keeps the parent's answer.
        return ctx.isApi14() ? false : super.useTrafficStatsFunctions(ctx);
    }

    @Override
    public final boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        return ctx.isApi14() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }

    @Override
    public final void upgradeTo0_38_8(DeviceContext ctx) {
        SettingsManager.getInstance(ctx.context);
        // The checks run in order: isApi16OrLater() turns the old interface off, then isApi14()
        // turns it on, and any other level runs the parent's upgrade step instead.
        if (ctx.isApi16OrLater()) {
            SettingsManager.setUseOldCountingInterface(false);
        } else if (ctx.isApi14()) {
            SettingsManager.setUseOldCountingInterface(true);
        } else {
            super.upgradeTo0_38_8(ctx);
        }
    }

}
