package net.cyronor.android.g3watchdog.net.disabling;

/**
 * Interface which covers all possible implementations of mobile network disabling.
 */
public interface NetworkDisabler {

	/**
	 * UNKNOWN is what a disabler reports when it can't read the state, e.g.
	 * NetworkRootDisabler.getState on a null reading.
	 */
	public static enum NetworkState {
		/** Disabler unable to determine the state. */
		UNKNOWN,
		/** Mobile network is disabled. */
		DISABLED,
		/** Mobile network is enabled. */
		ENABLED 
	}

	/**
	 * Returns true if this disabler is available, false otherwise.
	 */
	public boolean isAvailable();
	
	/**
	 * Package names of the apps this disabler relies on.
	 */
	public String[] getPackageNames();

	/**
	 * True if this disabler requires root, false otherwise.
	 */
	public boolean requiresRoot();

	/**
	 * Sets the disabling delay.
	 */
	void setDisableDelay(long delayMs);

	/**
	 * Sets the enabling delay.
	 */
	void setEnableDelay(long delayMs);

	/**
	 * Cancels any pending disabling of the mobile network.
	 */
	public void cancel();

}
