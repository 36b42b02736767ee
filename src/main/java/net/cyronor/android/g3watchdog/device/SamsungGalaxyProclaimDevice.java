/*
 * Profile that never uses TrafficStats and makes the old counting interface the default below API
 * 14. Its 0.38.0 upgrade step forces that setting on.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Samsung Galaxy Proclaim
 */
public final class SamsungGalaxyProclaimDevice extends DefaultDeviceProfile {

    public SamsungGalaxyProclaimDevice() {
        super(new String[] {"SCH-S720C", "SCH-S720*"}, "Samsung Galaxy Proclaim");
    }

    /**
     * TrafficStats is never used on any API level.
     */
    @Override
    public final boolean useTrafficStatsFunctions(DeviceContext ctx) {
        // Ignores the context, unlike the API-gated overrides in sibling profiles.
        return false;
    }

    @Override
    public final boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // From API 14 the parent decides.
        return ctx.isBelowApi14() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }

    @Override
    public final void upgradeTo0_38_0(DeviceContext ctx) {
        // Below API 14 the stored setting is forced to the old interface to match the default
        // above. The instance lookup with the context runs before the static setter; other levels
        // run the parent's step.
        if (ctx.isBelowApi14()) {
            SettingsManager.getInstance(ctx.context);
            SettingsManager.setUseOldCountingInterface(true);
        } else {
            super.upgradeTo0_38_0(ctx);
        }
    }
}
