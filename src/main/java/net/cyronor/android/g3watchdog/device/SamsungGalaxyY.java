package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/**
 * Samsung Galaxy Y: uses the default device's mobile network interface name.
 */
public class SamsungGalaxyY extends SamsungGalaxy {

	public SamsungGalaxyY() {
		super(new String[] { "GT-S5360", "GT-S5360B", "GT-S5360*", "GT-S5363*" }, "Samsung Galaxy Y");
	}
	
	protected SamsungGalaxyY(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}

	/**
	 * Asking DefaultDevice.INSTANCE skips SamsungGalaxy's pre-ICS 'pdp0' rule. The Wi-Fi name is
	 * inherited unchanged.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		return DefaultDevice.INSTANCE.getMobileNetworkInterfaceName(ctx);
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
