/*
 * Registers a single Galaxy Mini model string and fixes only the Wi-Fi interface name, keeping
 * SamsungGalaxy's mobile interface choice.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Mini/Next: Wi-Fi network interface is 'wlan0'.
 */
public class SamsungGalaxyMini extends SamsungGalaxy {

	public SamsungGalaxyMini() {
		super(new String[] { "GT-S5570" }, "Samsung Galaxy Mini/Next");
	}
	
	protected SamsungGalaxyMini(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	@Override
	public String getWifiNetworkInterfaceName(DeviceContext ctx) {
		// Constant whatever the context holds; ctx is unused.
		return "wlan0";
	}
}
