package net.cyronor.android.g3watchdog.net.tracking;

import android.content.Context;

import net.cyronor.android.g3watchdog.util.TechParams;

/**
 * Tracks the mobile network interface found by {@link net.cyronor.android.g3watchdog.net.NetTypes}
 * (its name is kept in the tech params) and whether counting on it is enabled.
 */
public final class InterfaceTracker {

	/** Tech param keys */
	private static final String K_MOBILE_INTERFACE_NAME = "mobileInterfaceName";
	private static final String K_INTERFACE_ENABLED = "mobileInterfaceEnabled";

	private static InterfaceTracker instance = null;

	public static synchronized InterfaceTracker getInstance() {
		if (instance == null) {
			instance = new InterfaceTracker();
		}
		return instance;
	}

	private InterfaceTracker() {
	}

	/** Name of the last mobile interface found, or null if none was found yet. */
	public String getInterface(Context context) {
		return TechParams.getString(context, K_MOBILE_INTERFACE_NAME);
	}

	/** Stores whether counting on the tracked interface is enabled. */
	public void setInterfaceEnabled(Context context, boolean enabled) {
		TechParams.putBoolean(context, K_INTERFACE_ENABLED, enabled);
	}
}
