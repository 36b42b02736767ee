package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/**
 * Samsung Galaxy Proclaim:
 * - TrafficStats functions are not used
 * - before ICS, the old mobile counting interface is used
 */
public class SamsungGalaxyProclaim extends DefaultDevice {

	public SamsungGalaxyProclaim() {
		super(new String[] { "SCH-S720C", "SCH-S720*" }, "Samsung Galaxy Proclaim");
	}

	protected SamsungGalaxyProclaim(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}

	/**
	 * False on every Android version, while the counting-interface default below is forced only
	 * before ICS.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		return false;
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
		/* Before ICS, the old mobile counting interface is used by default */
		return ctx.onAndroidPreIcs() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
	}
	
	/**
	 * Before ICS, switches to the old mobile counting interface.
	 */
	@Override
	public void upgradeTo0_38_0(DeviceContext ctx) {
		// Before ICS the parent's 0.38.0 step is replaced, not extended. On ICS or newer only the
		// parent's step runs.
		if (ctx.onAndroidPreIcs())
			SettingsMgr.createOrGetInstance(ctx.context).setUseOldMobileCountingInterface(true);
		else
			super.upgradeTo0_38_0(ctx);
	}

}
