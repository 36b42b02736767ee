package net.cyronor.android.g3watchdog.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.cyronor.android.g3watchdog.compatibility.Compat;
import net.cyronor.android.g3watchdog.device.AndroidEmulator;
import net.cyronor.android.g3watchdog.device.Device;
import net.cyronor.android.g3watchdog.device.DeviceContext;
import net.cyronor.android.g3watchdog.device.DeviceMgr;
import net.cyronor.android.g3watchdog.history.DayCountersHistory;
import net.cyronor.android.g3watchdog.history.PlanCountersHistory;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.service.PlanStartDateGetter;
import net.cyronor.android.g3watchdog.settings.SettingsMgr;
import net.cyronor.android.g3watchdog.usage.MobileUsageCounters;
import net.cyronor.android.g3watchdog.usage.UsageCounters;

/**
 * <p>This class takes care of polling the Android interfaces for updates
 * regarding how much network traffic since the last poll.<p>
 */
public class NetworkMonitor {

	private static Device hostDevice = null;
	
	private static int apiLevel = Compat.getSdkInt();

	///////////////////
	// Static fields //
	///////////////////

	private static final String TAG = "3gw.NetworkMonitor";
	
	private static String mobileNetworkInterface = null;
	private static String wifiNetworkInterface = null;
	private static String wimaxNetworkInterface = null;
	
	public enum VpnState {
		UNKNOWN, ON, OFF
	}
	private static final String TRAFFIC_COUNTERS = "TRAFFIC_COUNTERS";

	// Keys for persisting values
	private static final String K_RX_QUOTA_OLD = "rxTotal"; // Legacy key
	private static final String K_TX_QUOTA_OLD = "txTotal"; // Legacy key
	private static final String K_RX_PLAN = "rxQuota";
	private static final String K_TX_PLAN = "txQuota";
	private static final String K_RX_DAY = "rxDay";
	private static final String K_TX_DAY = "txDay";
	private static final String K_RX_WEEK = "rxWeek";
	private static final String K_TX_WEEK = "txWeek";
	private static final String K_RX_MONTH = "rxMonth";
	private static final String K_TX_MONTH = "txMonth";
	private static final String K_RX_LAST = "rxLast";
	private static final String K_TX_LAST = "txLast";
	private static final String K_RX_LAST_WIMAX = "rxLastWimax";
	private static final String K_TX_LAST_WIMAX = "txLastWimax";
	private static final String K_PLAN_START_COUNTING_DATE_MS = "startCountingDateMs";
	
	/** Specific persistence keys for WIFI */
	private static final String K_RX_PLAN_WIFI = "rxPlanWifi";
	private static final String K_TX_PLAN_WIFI = "txPlanWifi";
	private static final String K_RX_DAY_WIFI = "rxDayWifi";
	private static final String K_TX_DAY_WIFI = "txDayWifi";
	private static final String K_RX_WEEK_WIFI = "rxWeekWifi";
	private static final String K_TX_WEEK_WIFI = "txWeekWifi";
	private static final String K_RX_MONTH_WIFI = "rxMonthWifi";
	private static final String K_TX_MONTH_WIFI = "txMonthWifi";
	private static final String K_RX_LAST_WIFI = "rxLastWifi";
	private static final String K_TX_LAST_WIFI = "txLastWifi";
	
	/** Broadcast when VPN connectivity changes */
	public static String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
	
	/** VPN connectivity state currently being tracked, if any (else VpnState.UNKNOWN). */
	private static VpnState trackedVpnState;
	/** Reflection methods to get bytes on mobile interface */
	private static Method getMobileRxBytes, getMobileTxBytes;
	/** Value that TrafficStats methods will return if unsupported */
	private static int UNSUPPORTED;

	static {
		checkTrafficStatsMethodsAvailability();
	}

	//////////////////////////////
	// Static Methods & Classes //
	//////////////////////////////

	/**
	 * Check if getMobileRxBytes() and getMobileTxBytes()
	 * methods exist and work, which means it might be possible to use them
	 * instead of reading TX/RX bytes from interface files.
	 */
	private static void checkTrafficStatsMethodsAvailability() {
		try {
			Class<?> trafficStatsCls = Class.forName("android.net.TrafficStats");
			getMobileRxBytes = trafficStatsCls.getMethod("getMobileRxBytes");
			getMobileTxBytes = trafficStatsCls.getMethod("getMobileTxBytes");
			Field unsupportedField = trafficStatsCls.getField("UNSUPPORTED");
			UNSUPPORTED = unsupportedField.getInt(null);
		} catch (Exception e) {
			getMobileTxBytes = getMobileRxBytes = null;
		}
		// Methods that can't be invoked or that return UNSUPPORTED are not usable
		if (getMobileRxBytes != null) {
			boolean ok = false;
			try {
				long dummy = (Long)getMobileRxBytes.invoke(null);
				if (dummy != UNSUPPORTED) ok = true;
			} catch (Exception e) {
			}
			if (!ok) getMobileTxBytes = getMobileRxBytes = null;
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("Android TrafficStats methods %s", getMobileRxBytes != null ? "available (2.2+)" :
				"not available => will use interface reading"));
		}
	}

	/**
	 * Whether the TrafficStats mobile methods were found usable
	 * (checked at class initialization).
	 */
	public static boolean trafficStatsMethodsAvailable() {
		return getMobileRxBytes != null && getMobileTxBytes != null;
	}
	
	/**
	 * Decides whether TrafficStats functions should be used for this device.
	 * This does not, however, take into account the fact TrafficStats functions are available or not,
	 * as we assume that the caller knows it.
	 */
	public static boolean useTrafficStatsFunctions(Context context) {
		DeviceContext deviceContext = new DeviceContext(context, apiLevel, NetHelper.isOn4G(context));
		return getHostDevice().useTrafficStatsFunctions(deviceContext);
	}
	
	/////////////////
	// Constructor //
	/////////////////

	public NetworkMonitor(Context context, PlanStartDateGetter planStartDateGetter, SettingsMgr inSettingsMgr) {

		this.context = context.getApplicationContext();
		
		settingsMgr = inSettingsMgr; 
		
		countWimaxAsMobile = settingsMgr.getCountWimaxAsMobile();
		
		trackedVpnState = VpnState.UNKNOWN;
		
		cxMgr = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		isWimaxSupported = (cxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null);
		
		// Register settings broadcast receiver
		this.context.registerReceiver(receiver, new IntentFilter("net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED"));
		
		// Register VPN change broadcast receiver
		this.context.registerReceiver(receiver, new IntentFilter(ACTION_VPN_CONNECTIVITY));
		
		// Reset interface names; they are probed again when first needed
		setMobileNetworkInterface(null);
		setWifiNetworkInterface(null);
				
		storage = this.context.getSharedPreferences(TRAFFIC_COUNTERS, Context.MODE_PRIVATE);
		dayCountersHistory = new DayCountersHistory(this.context);
		planCountersHistory = new PlanCountersHistory(this.context, planStartDateGetter);
		
		// Initialize traffic counters structures
		mobileCtrs = new MobileUsageCounters();
		wifiCtrs = new UsageCounters();
		
		loadCounterValues();
	}
	
	/**
	 * Get device we are running on.
	 */
	private static Device getHostDevice() {
		if (hostDevice == null) {
			hostDevice = DeviceMgr.getInstance().getHostDevice();
		}
		return hostDevice;
	}

	/**
	 * Broadcast receiver for settings changes and VPN connectivity changes.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED")) {
				countWimaxAsMobile = settingsMgr.getCountWimaxAsMobile();
			} else if (action.equals(ACTION_VPN_CONNECTIVITY)) {
				if (intent.hasExtra("connection_state")) {
				    String vpnConnState = intent.getSerializableExtra("connection_state").toString();
				    if (vpnConnState != null) {
				    	VpnState newVpnState = vpnConnState.equals("CONNECTED") ? VpnState.ON : VpnState.OFF;
				    	if (newVpnState != trackedVpnState) {
				    		Log.i(TAG, "VPN "+(newVpnState == VpnState.ON ? "connected" : "disconnected"));
				    		trackedVpnState = newVpnState;
				    	}
				    }
				}
			}
		}
	};	

	////////////////////////
	// Traffic accessors  //
	////////////////////////

	public UsageCounters getMobileCtrs() { return mobileCtrs; }
	public UsageCounters getWifiCtrs() { return wifiCtrs; }

	///////////////////////////////////////
	// Reset / initialize counter values //
	///////////////////////////////////////

	/**
	 * Initialize everything to 0.
	 */
	public void resetAllCounters() {
		resetDayCounters(false);
		resetWeekCounters(false);
		resetMonthCounters(false);
		resetPlanCounters(true);
	}

	/**
	 * Reset Plan counters to 0 and set the beginning of the
	 * currently counted usage period to "now".
	 * @param storeValues  If true, stores counter values to storage.
	 */
	public void resetPlanCounters(boolean storeValues) {
		mobileCtrs.txPlan = mobileCtrs.rxPlan = wifiCtrs.txPlan = wifiCtrs.rxPlan = 0L;
		planStartCountingDateMs = System.currentTimeMillis();	
		if (storeValues) storeCounterValues();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Plan counters reset.");
	}

	/**
	 * Initialize plan counters with given values and date of
	 * beginning of counting.
	 */
	public void setMobilePlanCounters(long rxCount, long txCount, long startCountingDateMs) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_PLAN, mobileCtrs.rxPlan = rxCount);
		editor.putLong(K_TX_PLAN, mobileCtrs.txPlan = txCount);
		planStartCountingDateMs = startCountingDateMs;
		editor.putLong(K_PLAN_START_COUNTING_DATE_MS, startCountingDateMs);
		editor.commit();
		if (settingsMgr.wasInitialSetupCompleted()) {
			planCountersHistory.storeCurrentPeriodHistoryCounters(rxCount, txCount);
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Mobile plan counters set.");
	}

	/**
	 * Same as other method, but assume startCountingDate = now.
	 */
	public void setMobilePlanCounters(long rxCount, long txCount) {
		setMobilePlanCounters(rxCount, txCount, System.currentTimeMillis());

	}

	/**
	 * @see setMobilePlanCounters().
	 */
	public void setWifiPlanCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_PLAN_WIFI, wifiCtrs.rxPlan = rxCount);
		editor.putLong(K_TX_PLAN_WIFI, wifiCtrs.txPlan = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Wifi plan counters set.");
	}

	/**
	 * Initialize day counters to 0.
	 * @param storeValues  If true, stores counter values to storage.
	 */
	public void resetDayCounters(boolean storeValues) {
		mobileCtrs.txDay = mobileCtrs.rxDay = wifiCtrs.txDay = wifiCtrs.rxDay = 0L;
		if (storeValues) storeCounterValues();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Day counters reset.");
	}
	public void resetDayCounters() { resetDayCounters(true); }

	/** Set day counters for mobile. */
	public void setMobileDayCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_DAY, mobileCtrs.rxDay = rxCount);
		editor.putLong(K_TX_DAY, mobileCtrs.txDay = txCount);
		editor.commit();
		dayCountersHistory.storeTodaysCounters(rxCount, txCount);
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Mobile Day counters set.");
	}


	public void setWifiDayCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_DAY_WIFI, wifiCtrs.rxDay = rxCount);
		editor.putLong(K_TX_DAY_WIFI, wifiCtrs.txDay = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Wifi Day counters set.");
	}

	/** Initialize week counters to 0. */
	public void resetWeekCounters(boolean storeValues) {
		mobileCtrs.txWeek = mobileCtrs.rxWeek = wifiCtrs.txWeek = wifiCtrs.rxWeek = 0L;
		if (storeValues) storeCounterValues();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Week counters reset.");
	}
	public void resetWeekCounters() { resetWeekCounters(true); }
	
	/** Set Week counters for mobile. */
	public void setMobileWeekCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_WEEK, mobileCtrs.rxWeek = rxCount);
		editor.putLong(K_TX_WEEK, mobileCtrs.txWeek = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Week mobile counters set.");
	}

	public void setWifiWeekCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_WEEK_WIFI, wifiCtrs.rxWeek = rxCount);
		editor.putLong(K_TX_WEEK_WIFI, wifiCtrs.txWeek = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Wifi Week counters set.");
	}

	/** Initialize month counters to 0. */
	public void resetMonthCounters(boolean storeValues) {
		mobileCtrs.txMonth = mobileCtrs.rxMonth = wifiCtrs.txMonth = wifiCtrs.rxMonth = 0L;
		if (storeValues) storeCounterValues();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month Counters reset.");
	}
	public void resetMonthCounters() { resetMonthCounters(true); }
	
	/** Set Month counters for mobile. */
	public void setMobileMonthCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_MONTH, mobileCtrs.rxMonth = rxCount);
		editor.putLong(K_TX_MONTH, mobileCtrs.txMonth = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month mobile counters set.");
	}
	
	/** Set Month counters for Wifi. */
	public void setWifiMonthCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_MONTH_WIFI, wifiCtrs.rxMonth = rxCount);
		editor.putLong(K_TX_MONTH_WIFI, wifiCtrs.txMonth = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month wifi counters set.");
	}
	
	/**
	 * Initialize RX & TX last values for mobile interface with current counter values.
	 */
	public synchronized void initMobileRxLastTxLast() {
		long[] values = getCurrentMobileTrafficNumbers();
		if (values != null) {
			mobileCtrs.rxLast = values[0];
			mobileCtrs.txLast = values[1];
		} else { // No RX/TX information available
			mobileCtrs.txLast = mobileCtrs.rxLast = 0;
		}
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_LAST, mobileCtrs.rxLast);
		editor.putLong(K_TX_LAST, mobileCtrs.txLast);
		editor.commit();
	}
	
	synchronized void initWimaxRxLastTxLast() {
		long[] values = getCurrentWimaxTrafficNumbers();
		if (values != null) {
			mobileCtrs.rxLastWimax = values[0];
			mobileCtrs.txLastWimax = values[1];
		} else { // No RX/TX information available
			mobileCtrs.txLastWimax = mobileCtrs.rxLastWimax = 0;
		}
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_LAST_WIMAX, mobileCtrs.rxLastWimax);
		editor.putLong(K_TX_LAST_WIMAX, mobileCtrs.txLastWimax);
		editor.commit();			
	}
	
	synchronized void initWifiRxLastTxLast() {
		long[] values = getCurrentWifiTrafficNumbers();
		if (values != null) {
			wifiCtrs.rxLast = values[0];
			wifiCtrs.txLast = values[1];
		} else { // No RX/TX information available
			wifiCtrs.txLast = wifiCtrs.rxLast = 0;
		}
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_LAST_WIFI, wifiCtrs.rxLast);
		editor.putLong(K_TX_LAST_WIFI, wifiCtrs.txLast);
		editor.commit();
	}
	
	///////////////////////////
	// Update traffic quotas //
	///////////////////////////

	/**
	 * Update traffic counters for Mobile and Wifi with the deltas
	 * since last call, then store them.
	 * @return [mobile rxPlan, mobile txPlan, plan start date (ms), wifi rxPlan, wifi txPlan]
	 */
	public long[] updateTraffic() {
		NetMonitorService.MobileConnectionState networkState = getMobileNetworkState();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("updateTraffic called, networkState: %s", networkState));
		
		// Tethered Wifi usage is counted as mobile only when interfaces are read directly
		boolean countWifiTetheringAsMobile = !useTrafficStatsFunctions(context);
		long[] wifiUpdateResults = updateWifiTraffic(countWifiTetheringAsMobile);
		long[] mobileUpdateResults = updateMobileTraffic(wifiUpdateResults[2], wifiUpdateResults[3]); // Pass deltas rxWifiTethered & txWifiTethered
		
	    storeCounterValues();

	    return new long[] { mobileUpdateResults[0], mobileUpdateResults[1], mobileUpdateResults[2], wifiUpdateResults[0], wifiUpdateResults[1] };
	}
	
	/**
	 * @param rxDeltaWifiTethered   Delta on RX for Wifi tethering (0 if not applicable)
	 * @param txDeltaWifiTethered   Delta for TX for Wifi tethering (0 if not applicable)
	 */
	private long[] updateMobileTraffic(long rxDeltaWifiTethered, long txDeltaWifiTethered) {
        long rxCur = 0, txCur = 0;
		long rxDeltaWimax = 0, txDeltaWimax = 0;
		long rxDeltaMobile = 0, txDeltaMobile = 0;

        long[] currentTraffic = getCurrentMobileTrafficNumbers();
        if (currentTraffic != null) { // If traffic counters readings succeeded, otherwise skip and consider data usage will be 0
            rxCur = currentTraffic[0];
            txCur = currentTraffic[1];
            // Readjust last values if the interface counters were reset
            long rxLastAdjusted = NetHelper.adjustLastCtrValueIfReset(rxCur, mobileCtrs.rxLast);
            long txLastAdjusted = NetHelper.adjustLastCtrValueIfReset(txCur, mobileCtrs.txLast);
            if (rxLastAdjusted != mobileCtrs.rxLast || txLastAdjusted != mobileCtrs.txLast) {
	           Log.w(TAG, "updateTraffic: rxBytes < rxLast or txBytes < txLast (mobile interface restarted) => adjust rxLast and txLast");
            }
                         
            if (!isVpnActive() || NetHelper.isConnectedToInternetViaMobile(context)) {
	            rxDeltaMobile = rxCur - rxLastAdjusted;
	            txDeltaMobile = txCur - txLastAdjusted;
            }
            
            // Update (final) Last counters
            mobileCtrs.rxLast = rxCur; mobileCtrs.txLast = txCur;
        }
        
		if (isWimaxSupported && countWimaxAsMobile) {
			currentTraffic = getCurrentWimaxTrafficNumbers();
			if (currentTraffic != null) { // If traffic counters readings succeeded, otherwise skip and consider data usage will be 0
				rxCur = currentTraffic[0];
				txCur = currentTraffic[1];
            
				long rxLastAdjusted = NetHelper.adjustLastCtrValueIfReset(rxCur, mobileCtrs.rxLastWimax);
				long txLastAdjusted = NetHelper.adjustLastCtrValueIfReset(txCur, mobileCtrs.txLastWimax);
				if (rxLastAdjusted != mobileCtrs.rxLastWimax || txLastAdjusted != mobileCtrs.txLastWimax) {
					Log.w(TAG, "updateTraffic: rxBytes < rxLastWimax or txBytes < txLastWimax (WiMAX interface restarted) => adjust rxLastWimax and txLastWimax");
				}
            
				if (!isVpnActive() || NetHelper.isConnectedToInternetViaWimax(context)) {
					rxDeltaWimax= rxCur - rxLastAdjusted;
					txDeltaWimax = txCur - txLastAdjusted;
				}
            
				// Update (final) Last counters
				mobileCtrs.rxLastWimax = rxCur;
				mobileCtrs.txLastWimax = txCur;
			}
		}

		// Add resulting deltas for mobile/WiMAX & Wifi tethering on it
		long rxDeltaTot = rxDeltaMobile + rxDeltaWifiTethered + rxDeltaWimax;
		long txDeltaTot = txDeltaMobile + txDeltaWifiTethered + txDeltaWimax;
	
		/********************************************
		 * Apply deltas to sub period counters (plan, day, week, month)
		 ********************************************/
		if (rxDeltaTot > 0) {
			mobileCtrs.rxPlan += rxDeltaTot;
			mobileCtrs.rxDay += rxDeltaTot;
			mobileCtrs.rxWeek += rxDeltaTot;
			mobileCtrs.rxMonth += rxDeltaTot;
		}
		if (txDeltaTot > 0) {
			mobileCtrs.txPlan += txDeltaTot;
			mobileCtrs.txDay += txDeltaTot;
			mobileCtrs.txWeek += txDeltaTot;
			mobileCtrs.txMonth += txDeltaTot;
		}

		return new long[] {
			mobileCtrs.rxPlan, mobileCtrs.txPlan, planStartCountingDateMs
		};
	}
    /**
     * @return <code>true</code> when there is a VPN connection active, <code>false</code> otherwise.
     */
    private boolean isVpnActive() {
    	boolean vpnActive;
		switch (trackedVpnState) {
		case UNKNOWN:
			// Look for an active VPN interface
			String vpnInterface = NetHelper.getActiveVpnInterfaceName(context);
			if (vpnInterface != null) {
				vpnActive = true;
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("VPN is active (%s)", vpnInterface));
			} else {
				vpnActive = false;
			}
			break;
		case ON:
			vpnActive = true;
			break;
		case OFF:
			vpnActive = false;
			break;
		default:
			vpnActive = false;
		}
		return vpnActive;
    }
	
	
	/**
	 * @return A tuple of updated rxPlan/txPlan values for the Wifi interface,
	 * as well as rxDelta & txDelta for Wifi used as tethering (or (0, 0)
	 * if Wifi tethering is to be ignored).
	 */
	private long[] updateWifiTraffic(boolean countTetheredWifiUsageAsMobile) {
		long[] currentTraffic = getCurrentWifiTrafficNumbers();
		
		if (currentTraffic == null) { // No RX/TX information available
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "updateWifiTraffic: Unable to read from interface (absent?) => assume previous traffic unchanged.");
			return new long[]
			{
         		wifiCtrs.rxPlan,
         		wifiCtrs.txPlan,
         		0, // rxDelta
         		0 // txDelta
			};
		}
        
        long rxBytes = currentTraffic[0];
        long txBytes = currentTraffic[1];
        
        // Readjust last values if the interface counters were reset
        long rxLastAdjusted = NetHelper.adjustLastCtrValueIfReset(rxBytes, wifiCtrs.rxLast);
        long txLastAdjusted = NetHelper.adjustLastCtrValueIfReset(txBytes, wifiCtrs.txLast);
        if (rxLastAdjusted != wifiCtrs.rxLast || txLastAdjusted != wifiCtrs.txLast) {
            Log.w(TAG, "updateWifiTraffic: rxBytes < rxLast or txBytes < txLast (WiFi interface restarted) => adjust rxLast and txLast");
        }
        long rxDelta = rxBytes - rxLastAdjusted;
        long txDelta = txBytes - txLastAdjusted;
        long rxWifiTethered = 0, txWifiTethered = 0;
        
        String wifiTetheringInterfaceName = NetHelper.getWifiTetheringInterfaceName(context);
        if (wifiTetheringInterfaceName != null) {
			if (wifiTetheringInterfaceName.equals(NetHelper.getWifiNetworkInterfaceName(context)) // AP (mobile hotspot)
					&& countTetheredWifiUsageAsMobile) {
				rxWifiTethered = rxDelta > 0 ? rxDelta : 0;
				txWifiTethered = 0;
			} else {
				// Tethering => ignore Wifi usage
				if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "updateWifiTraffic: tethering via Wifi => ignore Wifi usage");
			}
        } else { // No tethering => count as Wifi usage
			if (rxDelta > 0) {
				wifiCtrs.rxPlan += rxDelta; wifiCtrs.rxDay += rxDelta; wifiCtrs.rxWeek += rxDelta; wifiCtrs.rxMonth += rxDelta;
			}
			if (txDelta > 0) {
				wifiCtrs.txPlan += txDelta; wifiCtrs.txDay += txDelta; wifiCtrs.txWeek += txDelta; wifiCtrs.txMonth += txDelta; 
			}
        }
		
		wifiCtrs.rxLast = rxBytes; wifiCtrs.txLast = txBytes;
		
		return new long[] { // Plan values, and deltas for Wifi tethering (if OK)
			wifiCtrs.rxPlan, wifiCtrs.txPlan, rxWifiTethered, txWifiTethered
		};
	}
	
	/**
	 * @return An array of [rxBytes, txBytes], or null if they are not available.
	 * Uses <code>TrafficStats</code> functions if they are to be used on this device, 
	 * otherwise reads the interface named as stored in member <code>mobileNetworkInterface</code>.
	 */
	public long[] getCurrentMobileTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Getting traffic info for mobile interface");
		long[] traffic = null;
			
		if (NetworkMonitor.useTrafficStatsFunctions(context)) {
			long rxBytes, txBytes;
			try {
				rxBytes = (Long)getMobileRxBytes.invoke(null);
				assert(getMobileTxBytes != null);
				txBytes = (Long)getMobileTxBytes.invoke(null);
			} catch (Exception e) {
				Log.e(TAG, String.format("Can't invoke TrafficStats methods: %s", e));
				return null;
			}
			if (rxBytes == UNSUPPORTED || txBytes == UNSUPPORTED) {
				Log.e(TAG, "TrafficStats methods return UNSUPPORTED");
				traffic = null;
			} else {
				traffic = new long[] { rxBytes, txBytes };
			}
		} else {
			if ((mobileNetworkInterface == null)) { // Not yet retrieved or set (after call to setMobileNetworkInterface(null)
				mobileNetworkInterface = NetHelper.getMobileNetworkInterfaceName(context);
				if (mobileNetworkInterface == null) return null; // No interface available => no way to get traffic numbers
				setMobileNetworkInterface(mobileNetworkInterface);
			}
		    traffic = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(mobileNetworkInterface);
		}
    	
		return traffic;
	}
	
	/** Re-check stuff related to mobile counting method (e.g. on connectivity change). */
	public void reCheckMobileCountingMethod() {
		checkTrafficStatsMethodsAvailability();
		
		// Re-check the interface name
		NetHelper.forgetMobileNetworkInterfaceName();
		mobileNetworkInterface = NetHelper.getMobileNetworkInterfaceName(context);
	}
	
	/**
	 * Get [rxBytes, txBytes] for Wifi interface.
	 * If the Wifi interface is not available,
	 * returns null.
	 */
	public long[] getCurrentWifiTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Getting traffic numbers for Wifi interface");
	    
		if (wifiNetworkInterface == null) {
			wifiNetworkInterface = NetHelper.getWifiNetworkInterfaceName(context);
			if (wifiNetworkInterface == null) return null; // No interface available => no way to get traffic numbers
			setWifiNetworkInterface(wifiNetworkInterface);
		}
	    return NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(wifiNetworkInterface);
	}
	
	/**
	 * Get [rxBytes, txBytes] for WiMAX interface.
	 * If the WiMAX interface is not available,
	 * returns null.
	 */
	public long[] getCurrentWimaxTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Getting traffic numbers for WiMAX interface");
	    
		if (wimaxNetworkInterface == null) {
			wimaxNetworkInterface = NetHelper.getWimaxNetworkInterfaceName(context);
			if (wimaxNetworkInterface == null) return null; // No interface available => no way to get traffic numbers
			setWimaxNetworkInterface(wimaxNetworkInterface);
		}
		
	    return NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(wimaxNetworkInterface);
	}
	
	/**
	 * Returns state of mobile network connection.
	 * On the emulator, with no active network, reports roaming if the emulator is roaming.
	 */
	public NetMonitorService.MobileConnectionState getMobileNetworkState() {
		NetworkInfo cxInfo = cxMgr.getActiveNetworkInfo();
		NetMonitorService.MobileConnectionState state = NetMonitorService.MobileConnectionState.NOT_CONNECTED;
		if (cxInfo == null) {
	    	if (hostDevice instanceof AndroidEmulator && NetHelper.isRoaming(context)) {
	    		state = NetMonitorService.MobileConnectionState.CONNECTED_ROAMING;
	    	}				
		} else if (cxInfo.isConnected()) {
			int netType = cxInfo.getType();
			if (NetHelper.isNetworkTypeMobile(netType) || netType == ConnectivityManager.TYPE_WIMAX && countWimaxAsMobile) {
    			state = cxInfo.isRoaming() ?
    				NetMonitorService.MobileConnectionState.CONNECTED_ROAMING
    				: NetMonitorService.MobileConnectionState.CONNECTED_LOCAL;
			}
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("getMobileNetworkState -> %s (active network=%s)", state, cxInfo != null ? cxInfo.getTypeName() : "null"));
		}
		return state;
	}
	
	/**
	 * Return whether mobile network is connected (whether local or roaming).
	 */
	public boolean isConnectedToMobileNetwork() {
		return isConnectedToMobileNetwork(getMobileNetworkState());
	}
	/** state-aware version to avoid unuseful calls to cxMgr. */
	public static boolean isConnectedToMobileNetwork(NetMonitorService.MobileConnectionState state) {
		return state == NetMonitorService.MobileConnectionState.CONNECTED_ROAMING
			|| state == NetMonitorService.MobileConnectionState.CONNECTED_LOCAL;
	}
	
	public boolean isRoamingOnMobileNetwork() {
		return isRoamingOnMobileNetwork(getMobileNetworkState());
	}
	/** state-aware version to avoid unuseful calls to cxMgr. */
	public static boolean isRoamingOnMobileNetwork(NetMonitorService.MobileConnectionState state) {
		return state == NetMonitorService.MobileConnectionState.CONNECTED_ROAMING;
	}
	
	/** Get mobile network interface name, or null if unavailable. */
	public static String getMobileNetworkInterface() { return mobileNetworkInterface; }
	
	/** Get Wifi network interface name, or null if unavailable. */
	public static String getWifiNetworkInterface() { return wifiNetworkInterface; }
	
	/** Get WiMAX network interface name, or null if unavailable. */	
	public static String getWimaxNetworkInterface() { return wimaxNetworkInterface; }
	
	/** Set mobile network interface name (called from self after probing, or externally to reset as null). */
	public static void setMobileNetworkInterface(String name) { mobileNetworkInterface = name; }
	
	/** Set Wifi network interface name (probing, or resetting as null). */
	public static void setWifiNetworkInterface(String name) { wifiNetworkInterface = name; }
	
	/** Set WiMAX network interface name (probing, or resetting as null). */
	public static void setWimaxNetworkInterface(String name) { wimaxNetworkInterface = name; }

	////////////////////
	// Store settings //
	////////////////////

	/** Stores counter values (Mobile & Wifi) in non-volatile storage */
	public void storeCounterValues() {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_PLAN, mobileCtrs.rxPlan);
		editor.putLong(K_TX_PLAN, mobileCtrs.txPlan);
		editor.putLong(K_RX_DAY, mobileCtrs.rxDay);
		editor.putLong(K_TX_DAY, mobileCtrs.txDay);
		editor.putLong(K_RX_WEEK, mobileCtrs.rxWeek);
		editor.putLong(K_TX_WEEK, mobileCtrs.txWeek);
		editor.putLong(K_RX_MONTH, mobileCtrs.rxMonth);
		editor.putLong(K_TX_MONTH, mobileCtrs.txMonth);
		editor.putLong(K_RX_LAST, mobileCtrs.rxLast);
		editor.putLong(K_TX_LAST, mobileCtrs.txLast);
		editor.putLong(K_RX_LAST_WIMAX, mobileCtrs.rxLastWimax);
		editor.putLong(K_TX_LAST_WIMAX, mobileCtrs.txLastWimax);
		editor.putLong(K_PLAN_START_COUNTING_DATE_MS, planStartCountingDateMs);
		// Wifi
		editor.putLong(K_RX_PLAN_WIFI, wifiCtrs.rxPlan);
		editor.putLong(K_TX_PLAN_WIFI, wifiCtrs.txPlan);
		editor.putLong(K_RX_DAY_WIFI, wifiCtrs.rxDay);
		editor.putLong(K_TX_DAY_WIFI, wifiCtrs.txDay);
		editor.putLong(K_RX_WEEK_WIFI, wifiCtrs.rxWeek);
		editor.putLong(K_TX_WEEK_WIFI, wifiCtrs.txWeek);
		editor.putLong(K_RX_MONTH_WIFI, wifiCtrs.rxMonth);
		editor.putLong(K_TX_MONTH_WIFI, wifiCtrs.txMonth);
		editor.putLong(K_RX_LAST_WIFI, wifiCtrs.rxLast);
		editor.putLong(K_TX_LAST_WIFI, wifiCtrs.txLast);
		
		editor.commit();
		
		// Record today's and current plan's mobile counters in history
		dayCountersHistory.storeTodaysCounters(mobileCtrs.rxDay, mobileCtrs.txDay);
		if (settingsMgr.wasInitialSetupCompleted()) {
			planCountersHistory.storeCurrentPeriodHistoryCounters(mobileCtrs.rxPlan, mobileCtrs.txPlan);
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Saved counter values to storage");
	}
	
	/**
	 * Set date at which counting of mobile plan started (epoch millis).
	 */
	public void setStartCountingDateMs(long dateInMillis) {
		planStartCountingDateMs = dateInMillis; 
	}

	/**
	 * Load counter values from storage, or initialize them on first run
	 * after install. Values stored under legacy keys are migrated.
	 */
	private void loadCounterValues() {
		// Retrieve mobile info
		SharedPreferences storage = this.storage;
		long rxQuota = storage.getLong(K_RX_PLAN, -1L);
		long rxOldQuota = storage.getLong(K_RX_QUOTA_OLD, -1L);
		boolean firstTimeInitOfAllCounters = rxOldQuota == -1L && rxQuota == -1L;
		if (firstTimeInitOfAllCounters) { // First time after install
			initMobileRxLastTxLast(); // Init RX/TX last values with current ones
			initWimaxRxLastTxLast();
			initWifiRxLastTxLast();
			resetAllCounters(); // Reset all (volatile and persistent) plan, day, week and month counters
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "First time after install => init all counter values");
		} else { // Restore them from storage
			if (rxOldQuota != -1L) { // We have an old value, need to upgrade
				// Move old keys to new ones and resave them
				rxQuota = rxOldQuota;
				mobileCtrs.txPlan = storage.getLong(K_TX_QUOTA_OLD, -1L);
				storage.edit()
					.putLong(K_RX_PLAN, mobileCtrs.rxPlan)
					.putLong(K_TX_PLAN, mobileCtrs.txPlan)
					.remove(K_RX_QUOTA_OLD) // Delete old keys, consider new values instead from now on.
					.remove(K_TX_QUOTA_OLD)
					.commit();
				
				resetDayCounters(false);
				resetWeekCounters(false);
				resetMonthCounters(true);
			} else {
				mobileCtrs.txPlan = storage.getLong(K_TX_PLAN, -1L);
			}
			mobileCtrs.rxPlan = rxQuota;
			mobileCtrs.rxDay = storage.getLong(K_RX_DAY, -1L);
			mobileCtrs.txDay = storage.getLong(K_TX_DAY, -1L);
			mobileCtrs.rxWeek = storage.getLong(K_RX_WEEK, -1L);
			mobileCtrs.txWeek = storage.getLong(K_TX_WEEK, -1L);
			mobileCtrs.rxMonth = storage.getLong(K_RX_MONTH, -1L);
			mobileCtrs.txMonth = storage.getLong(K_TX_MONTH, -1L);
			mobileCtrs.rxLast = storage.getLong(K_RX_LAST, -1L);
			mobileCtrs.txLast = storage.getLong(K_TX_LAST, -1L);
			mobileCtrs.rxLastWimax = storage.getLong(K_RX_LAST_WIMAX, -1L);
			mobileCtrs.txLastWimax = storage.getLong(K_TX_LAST_WIMAX, -1L);
			// WiMAX last values not stored yet => init them
			if (mobileCtrs.rxLastWimax == -1L || mobileCtrs.txLastWimax == -1L) {
				initWimaxRxLastTxLast();
			}
			
			planStartCountingDateMs = storage.getLong(K_PLAN_START_COUNTING_DATE_MS, -1L);
			
			wifiCtrs.rxLast = storage.getLong(K_RX_LAST_WIFI, -1L);
			if (wifiCtrs.rxLast == -1L) {
				wifiCtrs = new UsageCounters();
				initWifiRxLastTxLast();
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Wifi counters not found on storage => first time init");
			} else {
				// Restore them from storage
				wifiCtrs.txLast = storage.getLong(K_TX_LAST_WIFI, -1L);
				wifiCtrs.rxPlan = storage.getLong(K_RX_PLAN_WIFI, -1L);
				wifiCtrs.txPlan = storage.getLong(K_TX_PLAN_WIFI, -1L);
				wifiCtrs.rxDay = storage.getLong(K_RX_DAY_WIFI, -1L);
				wifiCtrs.txDay = storage.getLong(K_TX_DAY_WIFI, -1L);
				wifiCtrs.rxWeek = storage.getLong(K_RX_WEEK_WIFI, -1L);
				wifiCtrs.txWeek = storage.getLong(K_TX_WEEK_WIFI, -1L);
				wifiCtrs.rxMonth = storage.getLong(K_RX_MONTH_WIFI, -1L);
				wifiCtrs.txMonth = storage.getLong(K_TX_MONTH_WIFI, -1L);
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Loaded counter values from storage");
			}
		}
		
		// Dump read values into log
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, String.format("Mobile: rxPlan=%d txPlan=%d rxLast=%d txLast=%d rxLastWimax=%d txLastWimax=%d",
				rxQuota, mobileCtrs.txPlan, mobileCtrs.rxLast, mobileCtrs.txLast, mobileCtrs.rxLastWimax, mobileCtrs.txLastWimax));
			Log.v(TAG, String.format("Wifi:   rxPlan=%d txPlan=%d rxLast=%d txLast=%d",
				wifiCtrs.rxPlan, wifiCtrs.txPlan, wifiCtrs.rxLast, wifiCtrs.txLast));			
		}
	}

	////////////
	// Fields //
	////////////
	
	private PlanCountersHistory planCountersHistory;
	
	private DayCountersHistory dayCountersHistory;

	/**
	 * Member providing shortcuts to mobile traffic counters
	 */
	private MobileUsageCounters mobileCtrs;
	
	/**
	 * Member providing shortcuts to WiFi traffic counters
	 */
	private UsageCounters wifiCtrs;
	
	private Context context;
	
	/** Interface to shared preferences */
	private SharedPreferences storage;
	
	private SettingsMgr settingsMgr;
	
	/**
	 * Main interface to Android services for connectivity management. 
	 */
	private ConnectivityManager cxMgr;
	private long planStartCountingDateMs;
	
	/**
	 * Whether the device knows the WiMAX network type.
	 */
	private boolean isWimaxSupported;
	
	/**
	 * true if WiMAX data traffic should be counted as if it were Mobile data
	 */
	private boolean countWimaxAsMobile;

}
