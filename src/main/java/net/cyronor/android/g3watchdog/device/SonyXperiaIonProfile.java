package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * A customized device profile for Sony Xperia ion LT28 LTE and Sony Xperia LT28 AT.
 *
 */
public final class SonyXperiaIonProfile extends DefaultDeviceProfile {

	/**
	 * Both names are exact matches; other LT28 variants fall through to wildcard or default
	 * matching.
	 */
	public SonyXperiaIonProfile() {
		super(new String[] { "LT28i", "LT28at" },
			  "Sony Xperia ion LT28 LTE or LT28 AT");
	}

	/**
	 * From API 14 on, TrafficStats is never used and the old interface is always the default; lower
	 * levels use the defaults.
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
		if (deviceContext.isApi14OrLater()) {
			return true;
		}
		else {
			return super.getDefaultUseOldMobileCountingInterface(deviceContext);
		}
	}

	/**
	 * Only the LTE hook is overridden here; upgradeTo0_38_2 keeps the default no-op.
	 */
	@Override
	public void upgradeTo0_38_5(DeviceContext deviceContext) {
		if (deviceContext.isApi14OrLater()) {
			SettingsManager.getInstance(deviceContext.context);
			SettingsManager.setUseOldCountingInterface(true);
		}
		else {
			super.upgradeTo0_38_5(deviceContext);
		}
	}

}
