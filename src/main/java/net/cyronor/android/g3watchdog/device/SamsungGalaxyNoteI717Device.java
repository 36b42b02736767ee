package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Note I717
 * Also known as: Samsung Galaxy Note 4G, or Note LTE
 */
public final class SamsungGalaxyNoteI717Device extends DefaultDeviceProfile {

    public SamsungGalaxyNoteI717Device() {
        super(new String[] {"SAMSUNG-SGH-I717"}, "Samsung Galaxy Note I717 (aka Note 4G, Note LTE)");
    }

    /**
     * From API 14 TrafficStats is never used and the old interface is always the default. Earlier
     * levels use the parent profile.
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
