package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Grand Duos: on ICS or newer, TrafficStats functions are not used
 * and the old mobile counting interface is used by default.
 */
public class SamsungGalaxyGrandDuos extends SamsungGalaxy {

	public SamsungGalaxyGrandDuos() {
		super(new String[] { "GT-I9082*" }, "Samsung Galaxy Grand Duos");
	}
	
	protected SamsungGalaxyGrandDuos(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}

	/**
	 * SamsungGalaxy overrides neither this decision nor the counting default. Before ICS, both
	 * therefore reach DefaultDevice.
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
