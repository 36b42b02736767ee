/*
 * Fallback Galaxy profile matching the GT-* pattern. Its only change to DefaultDeviceProfile is
 * the data interface choice.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Generic Samsung Galaxy profile.
 */
public class SamsungGalaxyGenericDevice extends DefaultDeviceProfile {

    public SamsungGalaxyGenericDevice() {
        super(new String[] {"GT-*"}, "Samsung Galaxy (generic)");
    }

    /**
     * Lets subclasses supply their own model list while keeping this data interface rule.
     */
    protected SamsungGalaxyGenericDevice(String[] modelNames, String displayName) {
        super(modelNames, displayName);
    }

    @Override
    public String getDataInterface(DeviceContext ctx) {
        // Returns pdp0 when isBelowApi14() holds; otherwise DefaultDeviceProfile decides.
        return ctx.isBelowApi14() ? "pdp0" : super.getDataInterface(ctx);
    }
}
