/*
 * Generic Galaxy profile whose data interface comes from the defaultProfile object, bypassing the
 * generic pdp0 rule.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy R/Z
 */
public final class SamsungGalaxyRZDevice extends SamsungGalaxyGenericDevice {

    public SamsungGalaxyRZDevice() {
        super(new String[]{"GT-I9103*"}, "Samsung Galaxy R/Z");
    }

    @Override
    public final String getDataInterface(DeviceContext ctx) {
        return defaultProfile.getDataInterface(ctx);
    }
}
