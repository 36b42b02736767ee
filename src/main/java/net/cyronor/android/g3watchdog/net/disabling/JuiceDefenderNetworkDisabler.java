package net.cyronor.android.g3watchdog.net.disabling;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Implements the ability to disable and re-enable the mobile network via JuiceDefender.
 * 
 * 3G Watchdog sends a broadcast Intent requesting the state change to JuiceDefender.
 */
public final class JuiceDefenderNetworkDisabler extends BaseNetworkDisabler {
    
	private static final String TAG = "3gw.MobileNetDisabler";
	
	/** JuiceDefender package names, stable and beta. */
	private static final String[] packageNames = {
		"com.latedroid.juicedefender", 
		"com.latedroid.juicedefender.beta" };

	/**
	 * Constructor.
	 * 
	 * @param context used to get at system resources
	 * @param settings used to query or modify settings
	 */
	public JuiceDefenderNetworkDisabler(Context context, SettingsManager settings) {
		super(context, settings);
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "JuiceDefenderNetworkDisabler constructor called");
	}
	
	//--- BaseNetworkDisabler abstract methods implementation ---

	@Override
	public String[] getPackageNames() { return packageNames; }

	@Override
	public void changeNetworkState(NetworkState wantedState) {
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("changeNetworkState(%s) called", wantedState));
		
		// Any state other than ENABLED, UNKNOWN included, sends DISABLE_APN.
		String action = (wantedState == NetworkState.ENABLED) ? 
				"com.latedroid.juicedefender.action.ALLOW_APN"
			: "com.latedroid.juicedefender.action.DISABLE_APN";
		// A one-way broadcast: JuiceDefender sends no reply, and nothing here checks that it is
		// installed.
		context.sendBroadcast(new Intent(action)
			.putExtra("tag", "3G Watchdog"));
		Log.i(TAG, String.format("Broadcast request to JuiceDefender to set Mobile network state to %s",
				wantedState));
		// Records the requested state, not an observed one.
		state = wantedState; // cache it
	}
	
	@Override
	public boolean requiresRoot() { return false; }

}
