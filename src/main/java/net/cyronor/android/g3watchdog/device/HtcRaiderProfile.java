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
	 * From API 14 on, never blocked and always forced.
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
		return deviceContext.isApi14OrLater() ? true : super.isMobileDataForced(deviceContext);
	}

	/**
	 * On API 14 and later a reset switches to the old counting interface; lower levels keep the
	 * no-op.
	 */
	@Override
	public void resetConnection(DeviceContext deviceContext) {
		if (deviceContext.isApi14OrLater()) {
			SettingsManager.getInstance(deviceContext.context);
			SettingsManager.setUseOldCountingInterface(true);
		}
		else {
			super.resetConnection(deviceContext);
		}
	}
}
