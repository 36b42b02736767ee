/*
 * Keeps one mobile-network disabler per integer technology id and picks the one the settings ask
 * for. The constructor builds and registers all three disablers up front and logs which ones
 * report themselves available. Later calls only look disablers up or ask them to reload settings.
 * A selected technology is handed out only if it is available at the time of the call.
 */
package net.cyronor.android.g3watchdog.net.disabling;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.cyronor.android.g3watchdog.settings.SettingsMgr;

public class MobileNetworkDisablingMgr {
	private static final String TAG = "3gw.DisablingMgr";

	/**
	 * Keys are the technology ids that settingsMgr.getAutoDisableTechnology() returns.
	 */
	private Map<Integer, MobileNetworkDisabler> disablerMap = null;

	private SettingsMgr settingsMgr;
	
	public MobileNetworkDisablingMgr(Context context, SettingsMgr settingsMgr) {
		this.settingsMgr = settingsMgr;
		
		this.disablerMap = new HashMap<Integer, MobileNetworkDisabler>();
		
		Integer type;
		MobileNetworkDisabler disabler;
		
		type = 3; // built-in mobile data disabling
		disabler = new G3WNetworkDisabler(context, settingsMgr);
		this.disablerMap.put(type, disabler);
		// Availability is only logged here, and unavailable disablers are still stored, so lookups
		// must check isAvailable themselves.
		if (disabler.isAvailable()) {
			Log.i(TAG, "Built-in 3GW disabler is available");
		}
		
		
		type = 1; // APNdroid
		disabler = new ApnDroidNetworkDisabler(context, settingsMgr);
		this.disablerMap.put(type, disabler);
		if (disabler.isAvailable()) {
			Log.i(TAG, "APNdroid is available");
		}
		
		type = 2; // JuiceDefender
		disabler = new JuiceDefenderNetworkDisabler(context, settingsMgr);
		this.disablerMap.put(type, disabler);
		if (disabler.isAvailable()) {
			Log.i(TAG, "JuiceDefender is available");
		}
	}
	
	public MobileNetworkDisabler getDisablerById(int technologyId) {
		return disablerMap.get(technologyId);
	}
	
	public boolean isDisablingPossible() {
		for (MobileNetworkDisabler disabler : disablerMap.values()) {
			if (disabler.isAvailable()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isDisablerAvailable(int disablerId) {
		MobileNetworkDisabler disabler = disablerMap.get(disablerId);
		// An id with no entry, such as 7, returns false instead of failing.
		return (disabler != null) ? disabler.isAvailable() : false;
	}
	
	/*
	 * Return null if the selected technology is not available.
	 */
	public MobileNetworkDisabler getDisablerToUse() {
		int realAutoDisableTechnology = settingsMgr.getAutoDisableTechnology();
		MobileNetworkDisabler disabler = disablerMap.get(realAutoDisableTechnology);
		// If settings select id 2 and that disabler is unavailable, the caller gets null.
		return (disabler != null && disabler.isAvailable()) ? disabler : null;
	}
	
	public void reloadSettings() {
		for (MobileNetworkDisabler disabler : disablerMap.values()) {
			disabler.reloadSettings();
		}		
	}
}
