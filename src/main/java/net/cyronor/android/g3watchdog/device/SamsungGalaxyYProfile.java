/*
 * Profile for the GT-S5360 and GT-S5363 families, matched exactly or by the "GTS5360" and
 * "GTS5363" prefixes.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Device profile for Samsung Galaxy Y.
 *
 */
public final class SamsungGalaxyYProfile extends SamsungGalaxyGenericDevice {

	public SamsungGalaxyYProfile() {
		super(new String[] { "GT-S5360", "GT-S5360B", "GT-S5360*", "GT-S5363*" },
			  "Samsung Galaxy Y");
	}

	@Override
	public String getDataInterface(DeviceContext deviceContext) {
		// Asks the shared default profile instead of super, bypassing any data interface the
		// parent class supplies.
		return DefaultDeviceProfile.defaultProfile.getDataInterface(deviceContext);
	}


	/**
	 * Stores false for the old interface only when TrafficStats is available, and writes nothing
	 * otherwise.
	 */
	@Override
	public void upgradeTo0_34_0(DeviceContext deviceContext) {
		if (NetworkMonitor.isTrafficStatsAvailable()) {
			SettingsManager.getInstance(deviceContext.context);
			SettingsManager.setUseOldCountingInterface(false);
		}
	}


}
