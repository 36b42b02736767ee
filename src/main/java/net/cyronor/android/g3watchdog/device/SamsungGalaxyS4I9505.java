package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy S4 GT-I9505: uses the 'rmnet_usb0' mobile network interface on Jelly Bean or newer.
 */
public class SamsungGalaxyS4I9505 extends SamsungGalaxy {

	public SamsungGalaxyS4I9505() {
		super(new String[] { "GT-I9505" }, "Samsung Galaxy S4 GT-I9505");
	}

	protected SamsungGalaxyS4I9505(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}

	/**
	 * Before Jelly Bean the SamsungGalaxy rule applies: 'pdp0' before ICS, otherwise
	 * DefaultDevice's name.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		return (ctx.onAndroidJellyBeanOrNewer() ? "rmnet_usb0" : super.getMobileNetworkInterfaceName(ctx));
	}
}
