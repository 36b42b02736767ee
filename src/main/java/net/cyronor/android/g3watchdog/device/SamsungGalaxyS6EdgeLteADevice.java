package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy S6 Edge LTE-A SM-G925R4
 */
public class SamsungGalaxyS6EdgeLteADevice extends DefaultDeviceProfile {

    public SamsungGalaxyS6EdgeLteADevice() {
        super(new String[]{"SM-G925R4"}, "Samsung Galaxy S6 Edge LTE-A");
    }

    @Override
    public final boolean isMobileDataBlocked(DeviceContext ctx) {
        return super.isMobileDataBlocked(ctx);
    }

    @Override
    public final boolean isMobileDataForced(DeviceContext ctx) {
        // From API 21 mobile data is not forced. Blocking is left entirely to the parent.
        return ctx.isApi21OrLater() ? false : super.isMobileDataForced(ctx);
    }
}
