package net.cyronor.android.g3watchdog.device;

/**
 * Motorola Xoom 4G: uses the 'rmnet1' mobile network interface.
 */
public class MotorolaXoom extends DefaultDevice {

	public MotorolaXoom() {
		super(new String[] { "Xoom" }, "Motorola Xoom 4G");
	}

	protected MotorolaXoom(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	/**
	 * Fixed on every Android version.
	 */
	@Override
	public String getMobileNetworkInterfaceName(DeviceContext ctx) {
		return "rmnet1";
	}
	
	/**
	 * True whatever the Android version or current settings.
	 */
	@Override
	public boolean needsReCheckMobileCountingMethod(DeviceContext ctx) {
		// The mobile counting method must be checked again on this device
		return true;
	}
}
