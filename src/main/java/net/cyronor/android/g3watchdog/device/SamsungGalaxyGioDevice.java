/*
 * Generic Galaxy profile with the tether interface fixed to wlan0 on every API level.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Gio
 */
public final class SamsungGalaxyGioDevice extends SamsungGalaxyGenericDevice {

    public SamsungGalaxyGioDevice() {
        super(new String[] {"GT-S5660", "GT-S566*"}, "Samsung Galaxy Gio");
    }

    @Override
    public final String getTetherInterface(DeviceContext ctx) {
        return "wlan0";
    }

}
