package net.cyronor.android.g3watchdog.net.disabling;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Singleton for {@link NetworkDisabler} instances.
 * Provides methods to find the active NetworkDisabler.
 */
public final class DisablerRegistry {
	private static final String TAG = "3gw.DisablingMgr";
	
	/**
	 * Created lazily by getInstance and never reset.
	 */
	private static DisablerRegistry instance = null;
	
	private SettingsManager settings = null;
	/** Keys are the auto-disable technology ids. */
	private Map<Integer, NetworkDisabler> disablers = null;
	
	//--- Constructor
	
	private DisablerRegistry(Context context, SettingsManager settings) {
		this.settings = settings; 
		disablers = new HashMap<Integer, NetworkDisabler>();
		registerDisablers(context);
	}
	
    /**
     * Synchronized so concurrent first calls build only one registry. Later calls ignore their
     * arguments.
     */
    public synchronized static DisablerRegistry getInstance(Context context, 
    		SettingsManager settings) {
    	if (instance == null)
    		instance = new DisablerRegistry(context, settings);
		return instance;		
    }
	
    /**
     * Calling this again replaces each entry with a new instance under the same id.
     */
    @SuppressWarnings("boxing")
	public void registerDisablers(Context context) {
    	// Add 3G Watchdog's built-in disabler
    	NetworkDisabler disabler;
    	// Below API 21 the plain built-in disabler is used, from 21 the root-based one. Both go
    	// under id 3.
    	if (SdkFlags.sdkInt < Build.VERSION_CODES.LOLLIPOP)
    		disabler = new G3WNetworkDisabler(context, settings);
    	else
    		// Uses root access
    		disabler = new NetworkRootDisabler(context, settings);
    	// Tech ids: 1 APNdroid, 2 JuiceDefender, 3 built-in.
    	disablers.put(3, disabler);
    	if (disabler.isAvailable())
    		Log.i(TAG, "Built-in 3GW disabler is available");

    	// Add APNdroid disabler
    	disabler = new ApnDroidNetworkDisabler(context, settings);
    	disablers.put(1, disabler);
    	if (disabler.isAvailable())
        	Log.i(TAG, "APNdroid is available");
    	
    	// Add JuiceDefender disabler
    	disabler = new JuiceDefenderNetworkDisabler(context, settings);
    	disablers.put(2, disabler);
    	if (disabler.isAvailable())
        	Log.i(TAG, "JuiceDefender is available");
	}
	
	//--------------------------------------------------------------------
    
    /** Returns a registered disabler by its "tech id". */
    @SuppressWarnings("boxing")
	public NetworkDisabler getDisabler(int techId) { return disablers.get(techId); }
    
    public G3WNetworkDisabler getBaseDisabler() {
    	// The cast holds because id 3 always holds a G3WNetworkDisabler or its subclass.
    	return (G3WNetworkDisabler)
    		getDisabler(3);
    }

    /** Returns true if any of the registered disabling services is available. */
	public boolean isAnyAvailable() {
	    for (NetworkDisabler disabler : disablers.values())
	    	if (disabler.isAvailable())
	    	    return true;
	    return false;
	}

	public NetworkDisabler getActiveDisabler() {
		int techId = SettingsManager.getAutoDisableTechnology();
		// Returns null both for an unregistered id and for an unavailable disabler.
		NetworkDisabler disabler = disablers.get(techId);
		if (disabler == null || !disabler.isAvailable())
			disabler = null;
		return disabler;
	}
    
    /** Reloads the settings of all registered disablers. */
    public void reloadAllSettings() {
	    // reloadSettings() goes to every disabler, available or not.
	    for (NetworkDisabler disabler : disablers.values())
	    	disabler.reloadSettings();
    }
}
