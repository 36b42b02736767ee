package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy R / Galaxy Z: uses the default device's mobile network interface name.
 */
public class SamsungGalaxyRZ extends SamsungGalaxy {

	public SamsungGalaxyRZ() {
		super(new String[] { "GT-I9103*" }, "Samsung Galaxy R/Z");
	}
	
	protected SamsungGalaxyRZ(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	/**
	 * Calls DefaultDevice.INSTANCE rather than super, which skips SamsungGalaxy's pre-ICS 'pdp0'
	 * rule.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		return DefaultDevice.INSTANCE.getMobileNetworkInterfaceName(ctx);
	}
}
