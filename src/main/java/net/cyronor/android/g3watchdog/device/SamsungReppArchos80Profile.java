package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for the archos 80G9 model.
 *
 */
public final class SamsungReppArchos80Profile extends DefaultDeviceProfile {

	public SamsungReppArchos80Profile() {
		super(new String[] { "archos 80G9" },
				  "Samsung Repp");
	}

	/**
	 * Fixed on every API level: the old interface is always the default, TrafficStats is never
	 * used.
	 */
	@Override public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return true;
	}

	@Override public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return false;
	}


}
