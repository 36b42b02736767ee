package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy S4 Mini (GT-I9195, GT-I9190, GT-I9192)
 */
public final class SamsungGalaxyS4MiniDevice extends DefaultDeviceProfile {

    public SamsungGalaxyS4MiniDevice() {
        super(new String[]{"GT-I9195", "GT-I9190", "GT-I9192"}, "Samsung Galaxy S4 Mini");
    }

    @Override
    public final boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // From API 19 the old interface is not the default. Earlier levels keep the parent's
        // answer.
        return ctx.isApi19OrLater() ? false : super.getDefaultUseOldMobileCountingInterface(ctx);
    }
}
