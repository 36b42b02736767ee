/*
 * Profile for model "sdk", matched as "SDK" after normalization, that counts mobile data, fallback
 * and tethering traffic on eth0 at every API level and keeps the default counting flags.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * A simple implementation for Android emulators.
 *
 */
public final class AndroidEmulatorProfile extends DefaultDeviceProfile {

	public AndroidEmulatorProfile() {
		super(new String[] { "sdk" },
			  "Android Emulator");
	}

	@Override
	public String getDataInterface(DeviceContext deviceContext) {
		return "eth0";
	}

	@Override
	public String getFallbackInterface() {
		return "eth0";
	}

	@Override
	public String getTetherInterface(DeviceContext deviceContext) {
		return "eth0";
	}

}
