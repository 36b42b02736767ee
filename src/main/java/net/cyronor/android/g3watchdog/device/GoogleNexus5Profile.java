package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for Google Nexus 5.
 *
 */
public final class GoogleNexus5Profile extends DefaultDeviceProfile {

	public GoogleNexus5Profile() {
		super(new String[] { "Nexus 5" },
		      "Google Nexus 5");
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return super.useTrafficStatsFunctions(deviceContext);
	}

	/**
	 * The old interface is the default from API 21 on; below that the default rule applies. The
	 * TrafficStats choice is unchanged.
	 */
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return deviceContext.isApi21OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}
}
