package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for LG G3 devices.
 *
 */
public final class LgG3Profile extends DefaultDeviceProfile {

	public LgG3Profile() {
		super(new String[] { "LG-D855", "LG-D850", "LG-D851" } ,
			  "LG G3");
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return super.useTrafficStatsFunctions(deviceContext);
	}

	/**
	 * The old interface is the default from API 21 on; the TrafficStats choice keeps the default
	 * true.
	 */
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return (deviceContext.isApi21OrLater()) ? true : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}
}
