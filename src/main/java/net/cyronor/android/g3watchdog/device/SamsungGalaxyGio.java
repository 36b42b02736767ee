/*
 * Registers the Galaxy Gio model strings and fixes only the Wi-Fi interface name, leaving the
 * pre-ICS mobile interface choice to SamsungGalaxy.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Gio: Wi-Fi network interface is 'wlan0'.
 */
public class SamsungGalaxyGio extends SamsungGalaxy {

	public SamsungGalaxyGio() {
		super(new String[] { "GT-S5660", "GT-S566*" }, "Samsung Galaxy Gio");
	}
	
	protected SamsungGalaxyGio(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	@Override
	public String getWifiNetworkInterfaceName(DeviceContext ctx) {
		// Same value on every Android version; ctx is ignored.
		return "wlan0";
	}
}
