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
	 * From API 16 on, TrafficStats is never used and the old interface is always the default;
	 * earlier levels use the defaults.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return deviceContext.isApi16OrLater() ? false : super.useTrafficStatsFunctions(deviceContext);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return deviceContext.isApi16OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}

}
