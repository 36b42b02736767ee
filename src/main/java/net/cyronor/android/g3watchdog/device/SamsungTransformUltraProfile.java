/*
 * Profile for SPH-M930 and any model with that prefix, counting mobile data on ppp0 at every API
 * level.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for Samsung Transform Ultra.
 *
 */
public final class SamsungTransformUltraProfile extends SamsungGalaxyGenericDevice {

	public SamsungTransformUltraProfile() {
		super(new String[] { "SPH-M930", "SPH-M930*" },
			  "Samsung Transform Ultra");
	}

	@Override public String getDataInterface(DeviceContext deviceContext) {
		return "ppp0";
	}

}
