package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Ace VE S5839:
 * - uses the 'rmnet0' mobile network interface on Gingerbread or newer.
 * - uses the default device's Wi-Fi network interface name.
 */
public class SamsungGalaxyAceS5839 extends SamsungGalaxyAce {

	public SamsungGalaxyAceS5839() {
		super(new String[] { "GT-S5839i", "GT-S5839*" }, "Samsung Galaxy Ace VE (S5839)");
	}
	
	protected SamsungGalaxyAceS5839(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	/**
	 * SamsungGalaxyAce does not override this. Before Gingerbread the SamsungGalaxy rule applies.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		return (ctx.onAndroidGingerbreadOrNewer() ? "rmnet0" : super.getMobileNetworkInterfaceName(ctx));
	}
	
	/**
	 * Skips SamsungGalaxyAce's 'wlan0' by asking DefaultDevice.INSTANCE directly.
	 */
	@Override
	public String getWifiNetworkInterfaceName(DeviceContext ctx) {
		return DefaultDevice.INSTANCE.getWifiNetworkInterfaceName(ctx);
	}
}
