package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/**
 * Samsung Galaxy xcover:
 * - mobile network interface is 'ccinet0'
 * - Wi-Fi network interface is 'mlan0'
 */
public class SamsungGalaxyXcover extends SamsungGalaxy {

	public SamsungGalaxyXcover() {
		super(new String[] { "GT-S5690" }, "Samsung Galaxy xcover");
	}
	
	protected SamsungGalaxyXcover(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}

	/**
	 * Both interface names are fixed on every Android version, overriding SamsungGalaxy's pre-ICS
	 * rule.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		return "ccinet0";
	}
	
	@Override
	public String getWifiNetworkInterfaceName(DeviceContext ctx) {
		return "mlan0";
	}

	/**
	 * Stops using the old mobile counting interface when TrafficStats methods are available.
	 */
	@Override
	public void upgradeTo0_34_0(DeviceContext ctx) {
		// Never calls super. When TrafficStats methods are unavailable, the stored setting is left
		// unchanged.
		if(NetworkMonitor.trafficStatsMethodsAvailable())
			SettingsMgr.createOrGetInstance(ctx.context).setUseOldMobileCountingInterface(false);
	}
}
