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
	 * From API 14 on, never blocked and always forced; lower levels use the defaults.
	 */
	@Override
	public boolean isMobileDataBlocked(DeviceContext deviceContext) {
		if (deviceContext.isApi14OrLater()) {
			return false;
		}
		else {
			return super.isMobileDataBlocked(deviceContext);
		}
	}

	@Override
	public boolean isMobileDataForced(DeviceContext deviceContext) {
		if (deviceContext.isApi14OrLater()) {
			return true;
		}
		else {
			return super.isMobileDataForced(deviceContext);
		}
	}

	/**
	 * Only the LTE hook is overridden here; applyOn4G keeps the default no-op.
	 */
	@Override
	public void applyOn4GLte(DeviceContext deviceContext) {
		if (deviceContext.isApi14OrLater()) {
			SettingsManager.getInstance(deviceContext.context);
			SettingsManager.setUseOldCountingInterface(true);
		}
		else {
			super.applyOn4GLte(deviceContext);
		}
	}

}
