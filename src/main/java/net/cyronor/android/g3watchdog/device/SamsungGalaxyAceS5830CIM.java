package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Ace S5830C, S5830i and S5830M:
 * - uses the 'rmnet0' mobile network interface from API level 10.
 * - uses the default device's Wi-Fi network interface name.
 */
public class SamsungGalaxyAceS5830CIM extends SamsungGalaxyAce {

	public SamsungGalaxyAceS5830CIM() {
		super(new String[] { "GT-S5830C", "GT-S5830i", "GT-S5830M" },
				"Samsung Galaxy Ace S5830C, S5830I or S5830M");
	}
	
	protected SamsungGalaxyAceS5830CIM(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	/**
	 * SamsungGalaxyAce does not override this. Below API level 10 the SamsungGalaxy rule applies.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		return (ctx.apiLevel >= 10 ? "rmnet0" : super.getMobileNetworkInterfaceName(ctx));
	}
	
	/**
	 * Calls DefaultDevice.INSTANCE rather than super, because super would return
	 * SamsungGalaxyAce's 'wlan0'.
	 */
	@Override
	public String getWifiNetworkInterfaceName(DeviceContext ctx) {
		return DefaultDevice.INSTANCE.getWifiNetworkInterfaceName(ctx);
	}
}
