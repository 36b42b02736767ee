package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy (generic): uses the 'pdp0' mobile network interface before ICS.
 */
public class SamsungGalaxy extends DefaultDevice {

	/**
	 * Narrower Galaxy models subclass this and override its methods where they differ.
	 */
	public SamsungGalaxy() {
		super(new String[] { "GT-*" }, "Samsung Galaxy (generic)");
	}
	
	protected SamsungGalaxy(String[] modelSpecs, String commercialName) {
		super(modelSpecs, commercialName);
	}

	/**
	 * From ICS on, falls back to DefaultDevice's name.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		return (ctx.onAndroidPreIcs() ? "pdp0" : super.getMobileNetworkInterfaceName(ctx));
	}
}
