package net.cyronor.android.g3watchdog.device;

/**
 * A customized device profile for Sony Xperia Z.
 *
 */
public final class SonyXperiaZProfile extends DefaultDeviceProfile {

	public SonyXperiaZProfile() {
		super(new String[] { "C6603", "C6602", "C660*" },
				  "Sony Xperia Z");
	}

	/**
	 * From API 19 on, the old interface is never the default; the TrafficStats choice stays at the
	 * default true.
	 */
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return (deviceContext.isApi19OrLater()) ? false : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}
}
