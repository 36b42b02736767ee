package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Grand Duos
 */
public final class SamsungGalaxyGrandDuosDevice extends SamsungGalaxyGenericDevice {

    public SamsungGalaxyGrandDuosDevice() {
        super(new String[]{"GT-I9082*"}, "Samsung Galaxy Grand Duos");
    }

    /**
     * From API 14 mobile data is never blocked and always forced. Earlier levels keep the parent's
     * answers.
     */
    @Override
    public final boolean isMobileDataBlocked(DeviceContext ctx) {
        return ctx.isApi14OrLater() ? false : super.isMobileDataBlocked(ctx);
    }

    @Override
    public final boolean isMobileDataForced(DeviceContext ctx) {
        return ctx.isApi14OrLater() ? true : super.isMobileDataForced(ctx);
    }
}
