package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.net.NetTypes;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;

/**
 * Default profile that serves if we didn't find our device's profile.
 *
 */
public class DefaultDeviceProfile extends AbstractDevice {

	/**
	 * "*" becomes the empty wildcard prefix in DeviceManager, so this profile matches any model no
	 * other entry claims.
	 */
	public DefaultDeviceProfile() {
		super(new String[] { "*" },
			  "Default Device");
	}

	/**
	 * For subclasses, which supply their own model names instead of "*".
	 */
	protected DefaultDeviceProfile(String[] modelNames, String displayName) {
		super(modelNames, displayName);
	}

	@Override
	public boolean needsReCheckMobileCountingMethod() {
		return false;
	}

	/**
	 * The old interface is the default on API 21 and later, or whenever TrafficStats is
	 * unavailable. Example: API 19 with
	 * TrafficStats gives false.
	 */
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(final DeviceContext deviceContext) {
		return deviceContext.isApi21OrLater() ||
			   !NetworkMonitor.isTrafficStatsAvailable();
	}

	/**
	 * Always true here; subclasses relax it per API level.
	 */
	@Override
	public boolean useTrafficStatsFunctions(final DeviceContext deviceContext) {
		return true;
	}

	@Override
	public String getDataInterface(DeviceContext deviceContext) {
		return NetTypes.getMobileInterface();
	}


	@Override
	public String getFallbackInterface() {
		return NetTypes.getFallbackInterface();
	}

	@Override
	public String getTetherInterface(DeviceContext deviceContext) {
		return NetTypes.getTetherInterface();
	}

	@Override
	public void upgradeTo0_34_0(DeviceContext deviceContext) {
		// Default: do nothing
	}

	@Override
	public void upgradeTo0_37_1(DeviceContext deviceContext) {
		// Default: do nothing
	}

	@Override
	public void upgradeTo0_38_0(DeviceContext deviceContext) {
		// Default: do nothing
	}

	@Override
	public void upgradeTo0_38_1(DeviceContext deviceContext) {
		// Default: do nothing
	}

	@Override
	public void upgradeTo0_38_2(DeviceContext deviceContext) {
		// Default: do nothing
	}

	@Override
	public void upgradeTo0_38_5(DeviceContext deviceContext) {
		// Default: do nothing
	}

	@Override
	public void upgradeTo0_38_8(DeviceContext deviceContext) {
		// Default: do nothing
	}

	/**
	 * Shared default profile instance.
	 */
	public static DefaultDeviceProfile defaultProfile = new DefaultDeviceProfile();

}
