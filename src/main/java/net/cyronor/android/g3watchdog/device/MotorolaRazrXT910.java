package net.cyronor.android.g3watchdog.device;

/**
 * Motorola RAZR XT910:
 * - uses the 'qmi0' mobile network interface on ICS or newer.
 * - on Jelly Bean or newer, TrafficStats functions are not used and the old mobile
 *   counting interface is used by default.
 */
public class MotorolaRazrXT910 extends DefaultDevice {

	public MotorolaRazrXT910() {
		super(new String[] { "XT910" }, "Motorola RAZR XT910");
	}

	protected MotorolaRazrXT910(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}

	/**
	 * 'qmi0' starts at ICS, but the TrafficStats and counting-interface changes below start only
	 * at Jelly Bean. On ICS before Jelly Bean, those two still follow DefaultDevice.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		return ctx.onAndroidIcsOrNewer() ? "qmi0" : super.getMobileNetworkInterfaceName(ctx);
	}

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
