/*
 * Registers the Conquer model and fixes its mobile network interface name; every other answer
 * comes from DefaultDevice.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Conquer: uses the 'ppp0' mobile network interface.
 */
public class SamsungConquer extends DefaultDevice {

	public SamsungConquer() {
		super(new String[] { "SPH-D600" }, "Samsung Conquer");
	}
	
	protected SamsungConquer(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}

	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		// Returned for every context, with no Android version or 4G check, unlike devices that
		// branch on ctx.
		return "ppp0";
	}
}
