package net.cyronor.android.g3watchdog.net.disabling;

public interface MobileNetworkDisabler {
	/**
	 * Consumers must handle UNKNOWN alongside DISABLED and ENABLED.
	 */
	public enum DisablingState {
		/** In case 3GW has no way of knowing this state */
		UNKNOWN, 
		DISABLED, 
		ENABLED};
	
	public DisablingState getCurrentDisablingState();
	
	/** Return null if no market packages are needed (e.g. built-in implementation) */
	public String[] getMarketPackageNames();
	
	/** Return true if the underlying technology supports keeping MMS enabled */
	public boolean supportsKeepMMSEnabled();
	
	// ==========================================================
	public boolean isAvailable();
	
	public void reloadSettings();
	
	/**
	 * quotaUsage is compared with a threshold taken from SettingsMgr.getQuota(), so it must use
	 * the same unit.
	 */
	public void onQuotaUsageChanged(long quotaUsage);
	
	/**
	 * Rereads the settings, then processes quotaUsage as if it were a new value.
	 */
	public void onSettingsChanged(long quotaUsage);
}
