package net.cyronor.android.g3watchdog.device;

/**
 * LG Swift GT540: uses the 'rmnet0' mobile network interface.
 */
public class LgSwift extends DefaultDevice {
	
	public LgSwift() {
		super(new String[] { "GT540" }, "LG GT540 swift");
	}
	
	protected LgSwift(String[] modelSpecs, String commercialName) {
		super(modelSpecs, commercialName);
	}

	/**
	 * Fixed on every Android version, with no fallback to DefaultDevice's name.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext dc) {
		return "rmnet0";
	}
}
