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
	 * Fixed on every API level: always forced, never blocked.
	 */
	@Override public boolean isMobileDataForced(DeviceContext deviceContext) {
		return true;
	}

	@Override public boolean isMobileDataBlocked(DeviceContext deviceContext) {
		return false;
	}


}
