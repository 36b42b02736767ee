/*
 * Profile for Moto G models matched exactly, for example "XT1032", or by the prefixes "XT103" and
 * "XT106"; its overrides return what the default rules would, so only its model names set it
 * apart.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for Motorola Moto G devices.
 */
public final class MotorolaMotoGProfile extends DefaultDeviceProfile {

	public MotorolaMotoGProfile() {
		super(new String[] { "XT1032", "XT1033", "XT103*", "Moto G", "XT1063", "XT1064", "XT1068", "XT1069", "XT106*" },
			  "Motorola Moto G");
	}

	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		return super.useTrafficStatsFunctions(deviceContext);
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		return deviceContext.isApi21OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(deviceContext);
	}

}
