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
	public boolean isMobileDataBlocked(DeviceContext deviceContext) {
		return super.isMobileDataBlocked(deviceContext);
	}

	/**
	 * Forced from API 21 on; below that the default rule applies. Blocking is unchanged.
	 */
	@Override
	public boolean isMobileDataForced(DeviceContext deviceContext) {
		return deviceContext.isApi21OrLater() ? true : super.isMobileDataForced(deviceContext);
	}
}
