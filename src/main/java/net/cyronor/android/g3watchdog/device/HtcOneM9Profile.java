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

	@Override public boolean isMobileDataBlocked(DeviceContext deviceContext) {
		return super.isMobileDataBlocked(deviceContext);
	}

	/**
	 * Unlike the M7 and M8, API 21 and later return false here: never forced.
	 */
	@Override public boolean isMobileDataForced(DeviceContext deviceContext) {
		return deviceContext.isApi21OrLater() ? false : super.isMobileDataForced(deviceContext);
	}

}
