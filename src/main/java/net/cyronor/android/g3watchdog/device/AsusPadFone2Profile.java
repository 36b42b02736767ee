package net.cyronor.android.g3watchdog.device;

public final class AsusPadFone2Profile extends DefaultDeviceProfile {

	public AsusPadFone2Profile() {
		super(new String[] { "PadFone 2" },
		      "Asus PadFone 2");
	}

	/**
	 * From API 14 on, counts on rmnet_usb0, never uses TrafficStats and always defaults to the old
	 * interface; earlier levels use the defaults.
	 */
	@Override public String getDataInterface(DeviceContext deviceContext) {
		return (deviceContext.isApi14OrLater()) ? "rmnet_usb0" : super.getDataInterface(deviceContext);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return (deviceContext.isApi14OrLater()) ? false : super.useTrafficStatsFunctions(deviceContext);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return deviceContext.isApi14OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}

}
