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
	 * From API 14 on, TrafficStats is never used and the old interface is always the default; below
	 * 14 the default rules apply.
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
	 * On API 14 and later this switches to the old counting interface; lower levels keep the
	 * default no-op.
	 */
	@Override
	public void upgradeTo0_38_2(DeviceContext deviceContext) {
		if (deviceContext.isApi14OrLater()) {
			SettingsManager.getInstance(deviceContext.context);
			SettingsManager.setUseOldCountingInterface(true);
		}
		else {
			super.upgradeTo0_38_2(deviceContext);
		}
	}

}
