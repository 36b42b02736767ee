package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for Google Nexus 6.
 *
 */
public final class GoogleNexus6Profile extends DefaultDeviceProfile {

	/**
	 * No overrides; behaves like the default profile under its own name.
	 */
	public GoogleNexus6Profile() {
		super(new String[] { "Nexus 6" },
		      "Google Nexus 6");
	}

}
