/*
 * Registers Galaxy Tab 10.1 model strings under SamsungGalaxy, so before ICS its mobile interface
 * is 'pdp0'; nothing else changes.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Tab 10.1: generic Samsung Galaxy behaviour.
 */
public class SamsungGalaxyTab10_1 extends SamsungGalaxy {

	public SamsungGalaxyTab10_1() {
		super(new String[] { "GT-P7500", "GT-P7501", "GT-P750*" }, "Samsung Galaxy Tab 10.1");
	}
	
	/**
	 * Protected so a subclass can reuse this behaviour with other model strings.
	 */
	protected SamsungGalaxyTab10_1(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
}
