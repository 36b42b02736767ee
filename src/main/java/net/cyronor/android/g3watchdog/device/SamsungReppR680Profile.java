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
	 * Fixed on every API level: the old interface is never the default and TrafficStats is always
	 * used.
	 */
	@Override public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return false;
	}

	@Override public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return true;
	}

}
