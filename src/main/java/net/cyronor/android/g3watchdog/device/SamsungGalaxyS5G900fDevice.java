package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy S5 SM-G900F model.
 */
public class SamsungGalaxyS5G900fDevice extends SamsungGalaxyS5Device {

    public SamsungGalaxyS5G900fDevice() {
        super(new String[]{"SM-G900F"}, "Samsung Galaxy S5 (SM-G900F variant)");
    }

    @Override
    public final boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // Reverses the parent: from API 21 the old interface is not the default.
        return ctx.isApi21OrLater() ? false : super.getDefaultUseOldMobileCountingInterface(ctx);
    }
}
