package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for HTC One M9.
 *
 */
public class HtcOneM9Profile extends DefaultDeviceProfile {

	public HtcOneM9Profile() {
		super(new String[] { "HTC One M9" },
			  "HTC One M9");
	}

	@Override public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return super.useTrafficStatsFunctions(deviceContext);
	}

	/**
	 * Unlike the M7 and M8, API 21 and later return false here: the old interface is never the
	 * default.
	 */
	@Override public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return deviceContext.isApi21OrLater() ? false : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}

}
