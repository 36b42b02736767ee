package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/**
 * Samsung Galaxy S3: on ICS or newer, TrafficStats functions are not used
 * and the old mobile counting interface is used.
 */
public class SamsungGalaxyS3 extends SamsungGalaxy {

	public SamsungGalaxyS3() {
		super(new String[] { "GT-I9300", "GT-I9300*", "SGH-I747*" }, "Samsung Galaxy S3");
	}
	
	protected SamsungGalaxyS3(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	/**
	 * Before ICS this and the counting default defer to SamsungGalaxy, which overrides neither.
	 * Both therefore reach DefaultDevice.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		// TrafficStats functions are not used on ICS or newer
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
