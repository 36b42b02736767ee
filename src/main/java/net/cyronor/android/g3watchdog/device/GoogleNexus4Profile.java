package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for Google Nexus 4.
 *
 */
public final class GoogleNexus4Profile extends DefaultDeviceProfile {

	public GoogleNexus4Profile() {
		super(new String[] { "Nexus 4" },
		      "Google Nexus 4");
	}

	/**
	 * From API 21 on, counts on rmnet_usb0; earlier levels use the default interface.
	 */
	@Override
	public String getDataInterface(DeviceContext deviceContext) {
		return deviceContext.isApi21OrLater() ? "rmnet_usb0" : super.getDataInterface(deviceContext);
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return super.useTrafficStatsFunctions(deviceContext);
	}

	/**
	 * The old interface is the default from API 21 on; the TrafficStats choice stays at the
	 * default.
	 */
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return deviceContext.isApi21OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}
}
