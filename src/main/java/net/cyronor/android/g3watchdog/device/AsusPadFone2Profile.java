package net.cyronor.android.g3watchdog.device;

public final class AsusPadFone2Profile extends DefaultDeviceProfile {

	public AsusPadFone2Profile() {
		super(new String[] { "PadFone 2" },
		      "Asus PadFone 2");
	}

	/**
	 * From API 14 on, counts on rmnet_usb0, is never blocked and always forced; earlier levels use
	 * the defaults.
	 */
	@Override public String getDataInterface(DeviceContext deviceContext) {
		return (deviceContext.isApi14OrLater()) ? "rmnet_usb0" : super.getDataInterface(deviceContext);
	}

	@Override
	public boolean isMobileDataBlocked(DeviceContext deviceContext) {
		return (deviceContext.isApi14OrLater()) ? false : super.isMobileDataBlocked(deviceContext);
	}

	@Override
	public boolean isMobileDataForced(DeviceContext deviceContext) {
		return deviceContext.isApi14OrLater() ? true : super.isMobileDataForced(deviceContext);
	}

}
