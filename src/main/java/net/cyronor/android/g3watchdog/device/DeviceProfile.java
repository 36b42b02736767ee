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
	 * @return true where the mobile data connection is to be considered always on on the device.
	 *
	 */
	boolean isMobileDataForced(DeviceContext deviceContext);

	/**
	 * @return true where the mobile data connection is to be considered always off on the device.
	 *
	 */
	boolean isMobileDataBlocked(DeviceContext deviceContext);


	/**
	 * @return the name of the mobile data interface to use.
	 */
	String getDataInterface(DeviceContext deviceContext);

	/**
	 * @return true if the device supports legacy mode.
	 */
	boolean supportsLegacyMode();

	/**
	 * @return the name of the fallback interface to use.
	 */
	String getFallbackInterface();

	/**
	 * @return the network interface to count for tethering.
	 */
	String getTetherInterface(DeviceContext deviceContext);

	/**
	 * Sets up anything needed on the device before connecting.
	 */
	void prepareConnection(DeviceContext deviceContext);

	/**
	 * Performs any device-dependent actions that must occur when the connection starts.
	 */
	void startConnection(DeviceContext deviceContext);

	/**
	 * Performs any device-dependent actions that must occur when the connection stops.
	 */
	void stopConnection(DeviceContext deviceContext);

	/**
	 * Performs anything needed to reset the connection.
	 */
	void resetConnection(DeviceContext deviceContext);

	/**
	 * Performs any device-dependent actions when on 4G.
	 */
	void applyOn4G(DeviceContext deviceContext);

	/**
	 * Invoked as an alternative to {@link #applyOn4G(DeviceContext)}.
	 */
	void applyOn4GLte(DeviceContext deviceContext);

	/**
	 * Performs the mode switch on the device.
	 */
	void applyModeSwitch(DeviceContext deviceContext);

}
