/*
 * Profile for models whose normalized name starts with "HTCX710A": from API 14 on it turns
 * TrafficStats counting off and makes the old interface the default, while below 14 the default
 * rules apply.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Device profile for HTC Raider.
 *
 */
public final class HtcRaiderProfile extends DefaultDeviceProfile {

	public HtcRaiderProfile() {
		super(new String[] { "HTC-X710a*" },
		      "HTC Raider");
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
	 * Upgrade step that stores true for the old interface on API 14 or later, matching the default
	 * reported above; lower levels keep the no-op default.
	 */
	@Override
	public void upgradeTo0_38_1(DeviceContext deviceContext) {
		if (deviceContext.isApi14OrLater()) {
			SettingsManager.getInstance(deviceContext.context);
			SettingsManager.setUseOldCountingInterface(true);
		}
		else {
			super.upgradeTo0_38_1(deviceContext);
		}
	}
}
