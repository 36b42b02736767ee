package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for the archos 101G9 model.
 *
 */
public final class SamsungReppArchos101Profile extends DefaultDeviceProfile {

	/**
	 * Adds no overrides, so behaviour equals the default profile.
	 */
	public SamsungReppArchos101Profile() {
		super(new String[] { "archos 101G9" },
			  "Samsung Repp");
	}

}
