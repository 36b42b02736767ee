package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Note I717 (aka Note 4G, Note LTE): on ICS or newer, TrafficStats functions
 * are not used and the old mobile counting interface is used by default.
 */
public class SamsungGalaxyNoteI717 extends DefaultDevice {

	/**
	 * Extends DefaultDevice, not SamsungGalaxy, so no 'pdp0' interface rule applies before ICS.
	 */
	public SamsungGalaxyNoteI717() {
		super(new String[] { "SAMSUNG-SGH-I717" }, "Samsung Galaxy Note I717 (aka Note 4G, Note LTE)");
	}

	protected SamsungGalaxyNoteI717(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}

	/**
	 * Before ICS this and the counting-interface default both defer to DefaultDevice.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		/* TrafficStats functions are not used on ICS or newer */
		return ctx.onAndroidIcsOrNewer() ? false : super.useTrafficStatsFunctions(ctx);
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
		/* On ICS or newer, the old mobile counting interface is used by default */
		return ctx.onAndroidIcsOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
	}
}
