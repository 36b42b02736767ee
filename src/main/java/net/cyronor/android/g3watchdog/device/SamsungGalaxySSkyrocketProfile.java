package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * A customized device profile for Samsung Galaxy S Skyrocket (SGH-I727).
 *
 */
public final class SamsungGalaxySSkyrocketProfile extends DefaultDeviceProfile {

	public SamsungGalaxySSkyrocketProfile() {
		super(new String[] { "SAMSUNG-SGH-I727*" },
			  "Samsung Galaxy S Skyrocket");
	}

	/**
	 * From API 14 on, mobile data is never blocked and always forced; below 14 the default rules
	 * apply.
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
	 * On API 14 and later this switches to the old counting interface; lower levels keep the
	 * default no-op.
	 */
	@Override
	public void applyOn4G(DeviceContext deviceContext) {
		if (deviceContext.isApi14OrLater()) {
			SettingsManager.getInstance(deviceContext.context);
			SettingsManager.setUseOldCountingInterface(true);
		}
		else {
			super.applyOn4G(deviceContext);
		}
	}

}
