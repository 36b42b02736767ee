/*
 * Profile for model "GT-S5690" that counts mobile data on ccinet0 and tethering on mlan0 at every
 * API level.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Device profile for Samsung Galaxy X cover.
 *
 */
public final class SamsungGalaxyXcoverProfile extends SamsungGalaxyGenericDevice {

	public SamsungGalaxyXcoverProfile() {
		super(new String[] { "GT-S5690" },
			  "Samsung Galaxy xcover");
	}

	@Override
	public String getDataInterface(DeviceContext deviceContext) {
		return "ccinet0";
	}

	@Override
	public String getTetherInterface(DeviceContext deviceContext) {
		return "mlan0";
	}

	/**
	 * Switches the stored setting off the old interface only when TrafficStats is available;
	 * otherwise it writes nothing, and since it does not call super, the parent's 0.34.0 step
	 * never runs.
	 */
	@Override
	public void upgradeTo0_34_0(DeviceContext deviceContext) {
		// Use the TrafficStats counting when it is available.
		if (NetworkMonitor.isTrafficStatsAvailable()) {
			SettingsManager.getInstance(deviceContext.context);
			SettingsManager.setUseOldCountingInterface(false);
		}
	}


}
