/*
 * Profile under the generic Galaxy rules that only fixes the tether interface to wlan0.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Fit
 */
public final class SamsungGalaxyFitDevice extends SamsungGalaxyGenericDevice {

    public SamsungGalaxyFitDevice() {
        super(new String[]{"GT-S5670", "GT-S567*"}, "Samsung Galaxy Fit");
    }

    @Override
    public final String getTetherInterface(DeviceContext ctx) {
        // Returned on every API level.
        return "wlan0";
    }

}
