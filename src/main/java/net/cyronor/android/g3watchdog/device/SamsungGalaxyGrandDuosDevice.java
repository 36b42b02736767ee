package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Grand Duos
 */
public final class SamsungGalaxyGrandDuosDevice extends SamsungGalaxyGenericDevice {

    public SamsungGalaxyGrandDuosDevice() {
        super(new String[]{"GT-I9082*"}, "Samsung Galaxy Grand Duos");
    }

    /**
     * From API 14 TrafficStats is never used and the old interface is always the default. Earlier
     * levels keep the parent's answers.
     */
    @Override
    public final boolean useTrafficStatsFunctions(DeviceContext ctx) {
        return ctx.isApi14OrLater() ? false : super.useTrafficStatsFunctions(ctx);
    }

    @Override
    public final boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        return ctx.isApi14OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }
}
