package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Ace:
 * - TrafficStats functions are not used
 * - the old mobile counting interface is used by default
 * - Wi-Fi network interface is 'wlan0'
 */
public class SamsungGalaxyAce extends SamsungGalaxy {

	public SamsungGalaxyAce() {
		super(new String[] { "GT-S5830", "GT-S58*" }, "Samsung Galaxy Ace");
	}
	
	protected SamsungGalaxyAce(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	/**
	 * Both returns below hold on every Android version. The S5830C/i/M and S5839 subclasses
	 * inherit them.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		return false;
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
		return true;
	}
	
	@Override
	public String getWifiNetworkInterfaceName(DeviceContext ctx) {
		return "wlan0";
	}
}
