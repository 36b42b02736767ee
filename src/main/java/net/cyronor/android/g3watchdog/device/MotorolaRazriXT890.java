package net.cyronor.android.g3watchdog.device;

/**
 * Motorola Razr i XT890: on Jelly Bean or newer, TrafficStats functions are not used
 * and the old mobile counting interface is used by default.
 */
public class MotorolaRazriXT890 extends DefaultDevice {

	public MotorolaRazriXT890() {
		super(new String[] { "XT890" }, "Motorola RAZR i XT890");
	}
	
	protected MotorolaRazriXT890(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}

	/**
	 * Before Jelly Bean both decisions defer to DefaultDevice. Network interface names are never
	 * overridden here.
	 */
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		/* TrafficStats functions are not used on Jelly Bean or newer */
		return ctx.onAndroidJellyBeanOrNewer() ? false : super.useTrafficStatsFunctions(ctx);
	}
	
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
		/* On Jelly Bean or newer, the old mobile counting interface is used by default */
		return ctx.onAndroidJellyBeanOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
	}
}
