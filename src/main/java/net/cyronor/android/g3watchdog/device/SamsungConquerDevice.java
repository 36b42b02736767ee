/*
 * Keeps every default except the data interface, which is fixed to ppp0.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Conquer
 */
public final class SamsungConquerDevice extends DefaultDeviceProfile {

    public SamsungConquerDevice() {
        super(new String[]{"SPH-D600"}, "Samsung Conquer");
    }

    @Override
    public final String getDataInterface(DeviceContext ctx) {
        // Same on every API level; the context is ignored.
        return "ppp0";
    }

}
