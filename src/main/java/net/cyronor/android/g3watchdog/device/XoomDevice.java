/*
 * Profile with rmnet1 as the data interface that asks for the mobile counting method to be checked
 * again.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Motorola Xoom 4G
 */
public final class XoomDevice extends DefaultDeviceProfile {

    public XoomDevice() {
        super(new String[] {"Xoom"}, "Motorola Xoom 4G");
    }

    @Override
    public final String getDataInterface(DeviceContext ctx) {
        return "rmnet1";
    }

    @Override
    public final boolean needsReCheckMobileCountingMethod() {
        // Returns true unconditionally.
        return true;
    }

}
