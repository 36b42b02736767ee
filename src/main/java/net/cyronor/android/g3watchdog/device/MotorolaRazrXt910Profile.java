package net.cyronor.android.g3watchdog.device;

/**
 * Motorola RAZR XT910.
 * <br>
 * Network interface is qmi0 from API 14 on.
 *
 */
public final class MotorolaRazrXt910Profile extends DefaultDeviceProfile {

	public MotorolaRazrXt910Profile() {
		super(new String[] { "XT910" },
		      "Motorola RAZR XT910");
	}

	/**
	 * The interface switches at API 14, but the TrafficStats choice and the old interface default
	 * only change at API 16, so API 14 and 15 keep the default flags.
	 */
	@Override
	public String getDataInterface(DeviceContext deviceContext) {
		return (deviceContext.isApi14OrLater()) ? "qmi0" : super.getDataInterface(deviceContext);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return (deviceContext.isApi16OrLater()) ? false : super.useTrafficStatsFunctions(deviceContext);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return deviceContext.isApi16OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}
}
