/*
 * Generic Galaxy profile for one model with the tether interface fixed to wlan0 on every API
 * level.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Mini/Next (S5570)
 */
public final class SamsungGalaxyMiniNextDevice extends SamsungGalaxyGenericDevice {

    public SamsungGalaxyMiniNextDevice() {
        super(new String[] {"GT-S5570"}, "Samsung Galaxy Mini/Next");
    }

    @Override
    public final String getTetherInterface(DeviceContext ctx) {
        return "wlan0";
    }
}
