package net.cyronor.android.g3watchdog.device;

/**
 * A customized device profile for Samsung Galaxy Tab 10.1.
 *
 */
public final class SamsungGalaxyTabP7500Profile extends SamsungGalaxyGenericDevice {

	/**
	 * "GT-P750*" also catches other GT-P750x models; exact names are tried before any wildcard.
	 */
	public SamsungGalaxyTabP7500Profile() {
		super(new String[] { "GT-P7500", "GT-P7501", "GT-P750*"},
			  "Samsung Galaxy Tab 10.1");
	}

}
