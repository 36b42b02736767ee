package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for Samsung Repp (SCH-R680).
 *
 */
public final class SamsungReppR680Profile extends DefaultDeviceProfile {

	public SamsungReppR680Profile() {
		super(new String[] { "SCH-R680" },
			  "Samsung Repp");
	}

	/**
	 * Fixed on every API level: mobile data is never forced and always blocked.
	 */
	@Override public boolean isMobileDataForced(DeviceContext deviceContext) {
		return false;
	}

	@Override public boolean isMobileDataBlocked(DeviceContext deviceContext) {
		return true;
	}

}
