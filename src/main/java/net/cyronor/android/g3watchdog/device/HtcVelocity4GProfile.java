/*
 * Profile matched by the "HTCVELOCITY4G" prefix: from API 14 on it turns TrafficStats counting
 * off, makes the old interface the default and stores that choice on the 0.37.1 upgrade; below 14
 * the default rules apply.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Device profile for HTC Velocity 4G.
 *
 */
public class HtcVelocity4GProfile extends DefaultDeviceProfile {

	public HtcVelocity4GProfile() {
		super(new String[] { "HTC Velocity 4G*" },
			  "HTC Velocity 4G");
	}

	/**
	 * Lets subclasses such as HtcVividProfile register other model names while keeping these
	 * overrides.
	 */
	protected HtcVelocity4GProfile(String[] modelNames, String displayName) {
		super(modelNames, displayName);
	}

	/**
	 * From API 14 on, TrafficStats is never used and the old interface is always the default.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		if (deviceContext.isApi14OrLater()) {
			return false;
		}
		else {
			return super.useTrafficStatsFunctions(deviceContext);
		}
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return deviceContext.isApi14OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}

	/**
	 * The setting is written only on API 14 or later.
	 */
	@Override
	public void upgradeTo0_37_1(DeviceContext deviceContext) {
		if (deviceContext.isApi14OrLater()) {
			SettingsManager.getInstance(deviceContext.context);
			SettingsManager.setUseOldCountingInterface(true);
		}
		else {
			super.upgradeTo0_37_1(deviceContext);
		}
	}

}
