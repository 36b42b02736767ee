/*
 * Generic Galaxy profile for one model that switches the data interface to rmnet_usb0 from API 16.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy S4 / GT-I9505 defaults.
 */
public final class SamsungGalaxyS4I9505Device extends SamsungGalaxyGenericDevice {

    public SamsungGalaxyS4I9505Device() {
        super(new String[]{"GT-I9505"}, "Samsung Galaxy S4 GT-I9505");
    }

    @Override
    public final String getDataInterface(DeviceContext ctx) {
        // Below that level the generic pdp0 rule still applies while isBelowApi14() holds.
        return ctx.isApi16OrLater() ? "rmnet_usb0" : super.getDataInterface(ctx);
    }
}
