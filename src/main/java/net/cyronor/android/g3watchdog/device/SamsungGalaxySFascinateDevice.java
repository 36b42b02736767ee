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
    public final boolean isMobileDataBlocked(DeviceContext ctx) {
        // From API 14 data is never blocked and always forced.
        return ctx.isApi14OrLater() ? false : super.isMobileDataBlocked(ctx);
    }

    @Override
    public final boolean isMobileDataForced(DeviceContext ctx) {
        return ctx.isApi14OrLater() ? true : super.isMobileDataForced(ctx);
    }

    @Override
    public final void resetConnection(DeviceContext ctx) {
        // From API 14, a reset only switches to the old counting interface, and the parent's reset
        // is not called.
        if (ctx.isApi14OrLater()) {
            SettingsManager.getInstance(ctx.context);
            SettingsManager.setUseOldCountingInterface(true);
        } else {
            super.resetConnection(ctx);
        }
    }
}
