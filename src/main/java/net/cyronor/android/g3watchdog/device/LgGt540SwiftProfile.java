package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for LG gt540 swift.
 * <br>
 * Network I/F is rmnet0.
 *
 */
public final class LgGt540SwiftProfile extends DefaultDeviceProfile {

	public LgGt540SwiftProfile() {
		super(new String[] { "GT540" },
			  "LG GT540 swift");
	}

	/**
	 * Always rmnet0, whatever the API level.
	 */
	@Override
	public String getDataInterface(DeviceContext deviceContext) {
		return "rmnet0";
	}

}
