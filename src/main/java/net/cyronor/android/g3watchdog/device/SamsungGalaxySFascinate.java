package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/**
 * Samsung Galaxy S Fascinate and Mesmerize: on ICS or newer, TrafficStats functions are not used
 * and the old mobile counting interface is used.
 */
public class SamsungGalaxySFascinate extends DefaultDevice {

	public SamsungGalaxySFascinate() {
		super(new String[] { "SCH-I500" }, "Samsung Galaxy S Fascinate/Mesmerize");
	}
	
	protected SamsungGalaxySFascinate(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}

	/**
	 * Before ICS this and the counting default both defer to DefaultDevice.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		/* TrafficStats functions are not used on ICS or newer */
		return ctx.onAndroidIcsOrNewer() ? false : super.useTrafficStatsFunctions(ctx);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
		// On ICS or newer, the old mobile counting interface is used by default
		return ctx.onAndroidIcsOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
	}
	
	/**
	 * On ICS or newer, switches to the old mobile counting interface.
	 */
	@Override
	public void upgradeTo0_38_1(DeviceContext ctx) {
		// On ICS or newer the parent's 0.38.1 step is skipped. Before ICS only the parent's step
		// runs.
		if (ctx.onAndroidIcsOrNewer())
			SettingsMgr.createOrGetInstance(ctx.context).setUseOldMobileCountingInterface(true);
		else
			super.upgradeTo0_38_1(ctx);
	}
}
