/*
 * Registers the Galaxy Fit model strings and fixes only the Wi-Fi interface name, so the mobile
 * interface still follows SamsungGalaxy.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Fit: Wi-Fi network interface is 'wlan0'.
 */
public class SamsungGalaxyFit extends SamsungGalaxy {

	public SamsungGalaxyFit() {
		super(new String[] { "GT-S5670", "GT-S567*" }, "Samsung Galaxy Fit");
	}
	
	protected SamsungGalaxyFit(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	@Override
	public String getWifiNetworkInterfaceName(DeviceContext ctx) {
		// Constant for every context; ctx is not consulted.
		return "wlan0";
	}
}
