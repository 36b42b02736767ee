/*
 * Profile that from API 14 disables TrafficStats, makes the old interface the default and, in its
 * 0.38.1 upgrade, stores that choice.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Samsung Galaxy S Fascinate/Mesmerize
 */
public final class SamsungGalaxySFascinateDevice extends DefaultDeviceProfile {

    public SamsungGalaxySFascinateDevice() {
        super(new String[] {"SCH-I500"}, "Samsung Galaxy S Fascinate/Mesmerize");
    }

    @Override
    public final boolean useTrafficStatsFunctions(DeviceContext ctx) {
        // From API 14 TrafficStats is never used and the old interface is always the default.
        return ctx.isApi14OrLater() ? false : super.useTrafficStatsFunctions(ctx);
    }

    @Override
    public final boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // Earlier levels keep the parent's answer.
        return ctx.isApi14OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }

    @Override
    public final void upgradeTo0_38_1(DeviceContext ctx) {
        // Uses the same API 14 threshold as the two queries, so stored settings match the new
        // defaults. The instance lookup runs before the static setter.
        if (ctx.isApi14OrLater()) {
            SettingsManager.getInstance(ctx.context);
            SettingsManager.setUseOldCountingInterface(true);
        } else {
            super.upgradeTo0_38_1(ctx);
        }
    }
}
