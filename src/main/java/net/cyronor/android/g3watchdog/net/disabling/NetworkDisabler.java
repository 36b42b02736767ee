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
	 * Reloads the settings and re-evaluates the disabling state for the given quota usage (bytes).
	 */
	void onSettingsChanged(long quotaUsageBytes);

	/**
	 * Re-evaluates the disabling state for a new quota usage value (bytes).
	 */
	void onQuotaUsageChanged(long quotaUsageBytes);

	/**
	 * Reloads the auto-disabling settings.
	 */
	public void reloadSettings();

}
