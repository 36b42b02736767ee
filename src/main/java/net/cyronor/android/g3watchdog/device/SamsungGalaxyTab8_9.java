/*
 * Registers Galaxy Tab 8.9 model strings under SamsungGalaxy, so before ICS its mobile interface
 * is 'pdp0'; nothing else changes.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Tab 8.9: generic Samsung Galaxy behaviour.
 */
public class SamsungGalaxyTab8_9 extends SamsungGalaxy {

	public SamsungGalaxyTab8_9() {
		super(new String[] { "GT-P7300", "GT-P7310", "GT-P7300*", "SGH-I957" }, "Samsung Galaxy Tab 8.9");
	}
	
	/**
	 * Protected so a subclass can reuse this behaviour with other model strings.
	 */
	protected SamsungGalaxyTab8_9(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
}
