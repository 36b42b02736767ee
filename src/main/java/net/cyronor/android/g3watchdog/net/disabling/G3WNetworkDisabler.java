/*
 * Switches mobile data directly through Compat. The constructor decides once, from
 * Compat.reapplyMobileDataEnabled, whether the device supports this. getState reads the live
 * setting on every call and caches it in state. changeNetworkState uses that reading to skip
 * requests that are already satisfied. An unsupported device is reported to the user once per
 * instance, and that report turns off auto-disabling.
 */
package net.cyronor.android.g3watchdog.net.disabling;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.compat.Compat;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Util;

public class G3WNetworkDisabler extends BaseNetworkDisabler {
	/** Result of the check whether this device supports setting the data state. */	
	protected Compat.Result supportCheckResult;
	/** Set to false if the device doesn't support setting data state like we need. */
	protected boolean supported;
	/** Set to true if the disabling error has already been reported. */
	protected boolean unavailableNotified;
	
	
	//
	// Ctor
	//
	
	public G3WNetworkDisabler(final Context context, final SettingsManager settings) {
		super(context, settings);
		if (Log.isLoggable("3gw.MobileNetDisabler", Log.DEBUG)) {
			Log.d("3gw.MobileNetDisabler", "G3WNetworkDisabler constructor called");
		}
		supportCheckResult = Compat.reapplyMobileDataEnabled(context);
		// Only a SUCCESS code counts, and supported is never re-evaluated, so a failure disables
		// this instance for its whole life.
		supported = supportCheckResult.code == Compat.Result.ResultCode.SUCCESS;
		unavailableNotified = false;
		// getState also stores its reading into state. When unsupported, state is set to UNKNOWN.
		state = supported ? getState() : NetworkState.UNKNOWN;
	}

	
	//
	// API
	//
	
	@Override
	final public boolean isAvailable() {
		// This override keeps the base isAvailable, which iterates getPackageNames, from running
		// on the null list below.
		return supported;
	}
	
	@Override
	final public boolean requiresRoot() {
		return false;
	}
	
	@Override
	final public String[] getPackageNames() {
		return null;
	}

	@Override
	final public void changeNetworkState(final NetworkState newState) {
		if (!supported) {
			// unavailableNotified limits the problem report to once per instance.
			if (!unavailableNotified) {
				notifyUnavailable(context, settings, supportCheckResult); 
				unavailableNotified = true;
			}
			return;
		}
		boolean dataEnabled;
		switch(newState) {
			case ENABLED: dataEnabled = true; break;
			case DISABLED: dataEnabled = false; break;
			// UNKNOWN is ignored, so nothing is sent and state stays unchanged.
			default: return;
		}
		// The live state is read first. For example, DISABLED with the setting already off gives
		// false != false, so nothing is sent. An UNKNOWN reading counts as not enabled, so ENABLED
		// is still sent but DISABLED is skipped.
		try {
			// Don't do anything if data state is already expected value
			if (dataEnabled != (getState() == NetworkState.ENABLED)) {
				if (setDataEnabled(dataEnabled)) {
					// state changes only when setDataEnabled didn't throw. Otherwise it keeps what
					// getState just read.
					this.state = newState;
					if (Log.isLoggable("3gw.MobileNetDisabler", Log.INFO)) {
						Log.i("3gw.MobileNetDisabler", String.format("changeNetworkState(%s) -> done", newState));
					}
				}
			}
		}
		catch (final Exception ex) {
			// The error is only logged. notifyEnabled and notifyDisabled still persist their flag
			// after this returns.
			Log.e("3gw.MobileNetDisabler", String.format("changeNetworkState(%s) failed: %s", newState, ex));
		}
	}
	
	/** Sets the mobile data state; returns false on failure. */
	protected boolean setDataEnabled(final boolean enabled) {
		boolean result = false;
		try {
			Compat.setMobileDataEnabled(context, enabled);
			// Reached only if Compat.setMobileDataEnabled returned without throwing.
			result = true;
		}
    	catch (final Exception ex) {
    		Log.e("3gw.MobileNetDisabler", String.format("setDataEnabled(%s) failed: %s", enabled, ex));
    	}
    	return result;
	}
	
	@Override
	public NetworkState getState() {
		if (!supported) {
			return NetworkState.UNKNOWN;
		}
		try {
			state = Compat.getMobileDataEnabled(context) ?
									NetworkState.ENABLED : NetworkState.DISABLED;
			return state;
		}
		catch (final Exception ex) {
			Log.e("3gw.MobileNetDisabler",
					String.format("getCurrentDisablingState(): call to Compat.getMobileDataEnabled() failed: %s", ex));
			// On failure UNKNOWN is returned, while the cached state keeps its last value.
			return NetworkState.UNKNOWN;
		}
	}

	
	//
	// Helpers
	//
	
	public static void notifyUnavailable(final Context context, final SettingsManager settings, Compat.Result errorInfo) {
		// Clears the auto-disable preference first, then shows a problem notification built from
		// errorInfo.message.
		SettingsManager.clearAutoDisableMobileNetwork();		
		Util.showProblemNotification(context,
				context.getString(R.string.disableNetworkUnavailable, errorInfo.message));
		
	}
}
