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
     * From API 14 mobile data is never blocked and always forced. Earlier levels use the parent
     * profile.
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
