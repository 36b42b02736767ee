/*
 * Switches mobile data by starting APNdroid's change-request activity with the wanted state, while
 * BaseNetworkDisabler decides when to call changeNetworkState. It works only if one of the two
 * listed packages is installed, and it never needs root.
 */
package net.cyronor.android.g3watchdog.net.disabling;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.cyronor.android.g3watchdog.settings.SettingsManager;

public final class ApnDroidNetworkDisabler extends BaseNetworkDisabler {
	
	/** Possible Apndroid package names. */
	final private static String[] PACKAGES = {
		"com.codecarpet.apndroid.pro",
		"com.google.code.apndroid",
	}; 
	
	
	//
	// Ctor
	//
	
	public ApnDroidNetworkDisabler(final Context context, final SettingsManager settings) {
		super(context, settings);
		if (Log.isLoggable("3gw.MobileNetDisabler", Log.DEBUG)) {
			Log.d("3gw.MobileNetDisabler", "ApnDroidNetworkDisabler constructor called");
		}
	}
	

	//
	// API
	//

	@Override
	public final String[] getPackageNames() {
		// BaseNetworkDisabler.isAvailable asks the PackageManager for each name in turn and
		// reports true at the first installed one.
		return PACKAGES;
	}
	
	@Override
	final public void changeNetworkState(final NetworkState newState) {
		if (Log.isLoggable("3gw.MobileNetDisabler", Log.DEBUG)) {
			Log.d("3gw.MobileNetDisabler", String.format("changeNetworkState(%s) called", newState));
		}
		// Send change request
		final Intent i = new Intent("com.google.code.apndroid.intent.action.CHANGE_REQUEST");
		// startActivity from a Context that isn't an Activity requires this flag.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The extra is an int: ENABLED maps to 1, and any other state (DISABLED or UNKNOWN) maps
		// to 0.
		i.putExtra("com.google.code.apndroid.intent.extra.TARGET_STATE",
				newState == NetworkState.ENABLED ? 1 : 0);
		// keepMmsEnabled is the static value last loaded by reloadSettings.
		i.putExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE",
				keepMmsEnabled ? 1 : 0);
		i.putExtra("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", true);
		try {
		context.startActivity(i);
		}
		catch (final ActivityNotFoundException ex) {
			if (Log.isLoggable("3gw.MobileNetDisabler", Log.WARN)) {
				Log.w("3gw.MobileNetDisabler", "Can't change network state, APNdroid probably not installed");
			}
			// autoDisableEnabled is static, so auto-disabling stops for every instance until the
			// next reloadSettings().
			autoDisableEnabled = false;
			// Returning here leaves state at its previous value, so getState doesn't report the
			// requested state.
			return;
		}
		Log.i("3gw.MobileNetDisabler", String.format("Sent request to Apndroid to set Mobile network state to %s",
				newState));
		// state is updated once the request is sent, not once APNdroid has unavailableNotified it.
		this.state = newState;		
	}


	@Override
	public final boolean requiresRoot() {
		return false;
	}

}
