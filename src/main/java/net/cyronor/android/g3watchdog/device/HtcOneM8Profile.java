/*
 * Profile for "HTC One_M8", normalized to "HTCONE_M8" because only spaces and dashes are dropped;
 * its overrides give the same answers as the default rules.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for HTC One M8.
 *
 */
public final class HtcOneM8Profile extends DefaultDeviceProfile {

	public HtcOneM8Profile() {
		super(new String[] { "HTC One_M8" },
		      "HTC One M8");
	}


	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return super.useTrafficStatsFunctions(deviceContext);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return deviceContext.isApi21OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}
}
