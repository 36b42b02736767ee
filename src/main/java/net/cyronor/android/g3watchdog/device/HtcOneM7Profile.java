/*
 * Profile for the "HTC One" model that counts mobile data on rmnet_usb0 from API 21 on; its
 * counting flags give the same answers as the default rules.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for HTC One M7.
 *
 */
public final class HtcOneM7Profile extends DefaultDeviceProfile {

	public HtcOneM7Profile() {
		super(new String[] { "HTC One" },
		      "HTC One (M7)");
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return super.useTrafficStatsFunctions(deviceContext);
	}

	/**
	 * The old interface is the default from API 21 on.
	 */
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return deviceContext.isApi21OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}

	/**
	 * Example: API 19 gives the default mobile interface, while API 21 or later gives rmnet_usb0.
	 */
	@Override public String getDataInterface(DeviceContext deviceContext) {
		return (deviceContext.isApi21OrLater()) ? "rmnet_usb0" : super.getDataInterface(deviceContext);
	}
}
