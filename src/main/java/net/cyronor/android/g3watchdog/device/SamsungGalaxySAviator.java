package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/**
 * Samsung Galaxy S Aviator (SCH-R930), before ICS:
 * - mobile network interface is 'pdpbr1' on 4G, 'ppp0' otherwise
 * - TrafficStats functions are not used when not on 4G
 * - the old mobile counting interface is used
 */
public class SamsungGalaxySAviator extends DefaultDevice {

	public SamsungGalaxySAviator() {
		super(new String[] { "SCH-R930" }, "Samsung Galaxy S Aviator");
	}
	
	protected SamsungGalaxySAviator(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	/**
	 * isOn4G is read on every call, so the name can switch between 'ppp0' and 'pdpbr1' as the
	 * connection changes. From ICS on, DefaultDevice's name is used.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		// Before ICS, a separate interface is used when on 4G
		return ctx.onAndroidPreIcs() ? (ctx.isOn4G ? "pdpbr1" : "ppp0") : super.getMobileNetworkInterfaceName(ctx);
	}
	
	/**
	 * On 4G before ICS, and on any ICS or newer version, the decision defers to DefaultDevice.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		// Before ICS, TrafficStats functions are not used when not on 4G
		return ctx.onAndroidPreIcs() && !ctx.isOn4G ? false : super.useTrafficStatsFunctions(ctx);
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
		// Before ICS, the old mobile counting interface is used by default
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
