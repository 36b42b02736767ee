package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for Samsung Galaxy tab (10.1).
 * <br>
 * Models sharing this profile:
 * <ul>
 * <li>GT-P7300 and its variants
 * <li>GT-P7310
 * <li>SGH-I957
 * </ul>
 *
 */
public final class SamsungGalaxyTabP7300Profile extends SamsungGalaxyGenericDevice {

	/**
	 * "GT-P7300" and "GT-P7300*" go into separate indexes, so listing both raises no duplicate
	 * error.
	 */
	public SamsungGalaxyTabP7300Profile() {
		super(new String[] { "GT-P7300", "GT-P7310", "GT-P7300*", "SGH-I957" },
			  "Samsung Galaxy Tab 10.1");
	}

}
