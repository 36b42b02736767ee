package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy S6 Edge LTE-A SM-G925R4
 */
public class SamsungGalaxyS6EdgeLteADevice extends DefaultDeviceProfile {

    public SamsungGalaxyS6EdgeLteADevice() {
        super(new String[]{"SM-G925R4"}, "Samsung Galaxy S6 Edge LTE-A");
    }

    @Override
    public final boolean useTrafficStatsFunctions(DeviceContext ctx) {
        return super.useTrafficStatsFunctions(ctx);
    }

    @Override
    public final boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // From API 21 the old interface is not the default. The TrafficStats choice is left
        // entirely to the parent.
        return ctx.isApi21OrLater() ? false : super.getDefaultUseOldMobileCountingInterface(ctx);
    }
}
