package net.cyronor.android.g3watchdog.device;

/**
 * Motorola RAZR i XT890.
 *
 */
public final class MotorolaRazrIXt890Profile extends DefaultDeviceProfile {

	public MotorolaRazrIXt890Profile() {
		super(new String[] { "XT890" },
		      "Motorola RAZR i XT890");
	}

	/**
	 * From API 16 on, never blocked and always forced; earlier levels use the defaults.
	 */
	@Override
	public boolean isMobileDataBlocked(DeviceContext deviceContext) {
		return deviceContext.isApi16OrLater() ? false : super.isMobileDataBlocked(deviceContext);
	}

	@Override
	public boolean isMobileDataForced(DeviceContext deviceContext) {
		return deviceContext.isApi16OrLater() ? true : super.isMobileDataForced(deviceContext);
	}

}
