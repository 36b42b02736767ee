package net.cyronor.android.g3watchdog.device;

/**
 * An abstraction interface for device-dependent data.
 *
 */
public interface DeviceProfile {

	/**
	 * @return the list of model names the profile is registered for.
	 *         Wildcard models ending with "*" are allowed.
	 *
	 */
	String[] getModelNames();

	/**
	 * @return a pretty printable name for the device.
	 */
	String getDisplayName();

	/**
	 * @return true where the old mobile counting interface is the default on the device (the
	 *         initial value of the setting).
	 *
	 */
	boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext);

	/**
	 * @return true where the TrafficStats functions may count mobile data on the device.
	 *
	 */
	boolean useTrafficStatsFunctions(DeviceContext deviceContext);


	/**
	 * @return the name of the mobile data interface to use.
	 */
	String getDataInterface(DeviceContext deviceContext);

	/**
	 * @return true if the mobile counting method is to be checked again at each connection change.
	 */
	boolean needsReCheckMobileCountingMethod();

	/**
	 * @return the name of the fallback interface to use.
	 */
	String getFallbackInterface();

	/**
	 * @return the network interface to count for tethering.
	 */
	String getTetherInterface(DeviceContext deviceContext);

	/**
	 * Upgrade step for an update from a version older than 0.34.0.
	 */
	void upgradeTo0_34_0(DeviceContext deviceContext);

	/**
	 * Upgrade step for an update from a version older than 0.37.1.
	 */
	void upgradeTo0_37_1(DeviceContext deviceContext);

	/**
	 * Upgrade step for an update from a version older than 0.38.0.
	 */
	void upgradeTo0_38_0(DeviceContext deviceContext);

	/**
	 * Upgrade step for an update from a version older than 0.38.1.
	 */
	void upgradeTo0_38_1(DeviceContext deviceContext);

	/**
	 * Upgrade step for an update from a version older than 0.38.2.
	 */
	void upgradeTo0_38_2(DeviceContext deviceContext);

	/**
	 * Upgrade step for an update from a version older than 0.38.5.
	 */
	void upgradeTo0_38_5(DeviceContext deviceContext);

	/**
	 * Upgrade step for an update from a version older than 0.38.8.
	 */
	void upgradeTo0_38_8(DeviceContext deviceContext);

}
