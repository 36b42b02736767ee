package net.cyronor.android.g3watchdog.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.cyronor.android.g3watchdog.counters.PeriodCounters;
import net.cyronor.android.g3watchdog.counters.UsageCounters2;
import net.cyronor.android.g3watchdog.data.AnalyticsManager;
import net.cyronor.android.g3watchdog.device.AndroidEmulatorProfile;
import net.cyronor.android.g3watchdog.device.DeviceProfile;
import net.cyronor.android.g3watchdog.device.DeviceContext;
import net.cyronor.android.g3watchdog.device.DeviceManager;
import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.history.DayHistory;
import net.cyronor.android.g3watchdog.history.MonthHistory;
import net.cyronor.android.g3watchdog.history.PlanHistory;
import net.cyronor.android.g3watchdog.history.WeekHistory;
import net.cyronor.android.g3watchdog.report.AppUsageUpdater;
import net.cyronor.android.g3watchdog.rtt.SpeedSamples;
import net.cyronor.android.g3watchdog.service.CalendarProvider;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.util.TimeChangeDetector;
import net.cyronor.android.g3watchdog.util.TimeChangeDetectorImpl;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * <p>This class takes care of polling the Android interfaces for updates
 * regarding how much network traffic since the last poll.<p>
 */
public class NetworkMonitor {

	private static DeviceProfile hostDevice = null;
	
	private static int apiLevel = Build.VERSION.SDK_INT;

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
	
	/** Specific persistence keys for Roaming */
	private static final String K_RX_PLAN_ROAMING = "rxPlanRoaming";
	private static final String K_TX_PLAN_ROAMING = "txPlanRoaming";
	private static final String K_RX_DAY_ROAMING = "rxDayRoaming";
	private static final String K_TX_DAY_ROAMING = "txDayRoaming";
	private static final String K_RX_WEEK_ROAMING = "rxWeekRoaming";
	private static final String K_TX_WEEK_ROAMING = "txWeekRoaming";
	private static final String K_RX_MONTH_ROAMING = "rxMonthRoaming";
	private static final String K_TX_MONTH_ROAMING = "txMonthRoaming";
	
	/**
	 * Tech param set at boot: kernel counters restart at 0, so the next load of the counters
	 * sets all last values to 0. Kept out of TRAFFIC_COUNTERS, whose values are all longs.
	 */
	private static final String K_RESET_AFTER_BOOT = "resetLastCountersAfterBoot";
	
	/** Name of the private file holding the mobile counting log. */
	private static final String MOBILE_LOG_FILE = "mobileCounting.csv";
	
	/** Log of the mobile counting snapshots. */
	private static final CountingLogger mobileLog = new CountingLogger(MOBILE_LOG_FILE);
	
	/** Singleton, set by createInstance(). */
	private static NetworkMonitor instance = null;
	
	/** Set when the mobile last counters must be reloaded by the next created instance. */
	private static boolean pendingReload = false;
	
	/** Codes of the mobile counting methods (logged by {@link CountingLogger}). */
	public static final class ModeCodes {
		/** Interface pseudo-files ("PF") */
		public static final int PSEUDO_FILES = 1;
		/** TrafficStats functions ("TS") */
		public static final int TRAFFIC_STATS = 2;
		/** Android 6+ NetworkStats ("NS") */
		public static final int NETWORK_STATS = 3;
	}
	
	/**
	 * Result of {@link NetworkMonitor#updateTraffic}: current plan counters and the deltas
	 * counted by this update.
	 */
	public static final class TrafficUpdate {
		/** Mobile (local) plan counters */
		public long rxQuota, txQuota;
		/** Date at which counting of mobile plan started (epoch millis) */
		public long startCountingDateMs;
		/** Wifi plan counters */
		public long wifiRxPlan, wifiTxPlan;
		/** Time of the update (epoch millis) */
		public long timestamp;
		/** Mobile (local or roaming) deltas counted by the update */
		public long mobileRxDelta, mobileTxDelta;
		/** Wifi deltas counted by the update */
		public long wifiRxDelta, wifiTxDelta;
	}
	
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
				long mobileRxBytes = (Long)getMobileRxBytes.invoke(null);
				if (mobileRxBytes != UNSUPPORTED) ok = true;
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
	public static boolean isTrafficStatsAvailable() {
		return getMobileRxBytes != null && getMobileTxBytes != null;
	}
	
	/**
	 * Decides whether TrafficStats functions should be used for this device: they must be
	 * available, the "old counting interface" setting off, and the device profile must allow them.
	 */
	public static boolean shouldUseTrafficStats(Context context) {
		DeviceContext deviceContext = new DeviceContext(context);
		return isTrafficStatsAvailable() && !SettingsManager.isUseOldCountingInterface()
			&& getHostDevice().useTrafficStatsFunctions(deviceContext);
	}
	
	/** Whether Android 6+ NetworkStats can be queried (usage access granted). */
	public static boolean isNetworkStatsAvailable(Context context) {
		return NetworkStatsAdapter.isUsageAccessAvailable(context);
	}
	
	/** Sample window (seconds) of the real-time speed graphs for the given refresh interval. */
	public static int toRttInterval(int refreshSecs) {
		// 30 samples per window: 60 s at the default 2 s refresh
		return refreshSecs * 30;
	}
	
	/**
	 * Create the singleton (replacing any previous one).
	 */
	public static synchronized NetworkMonitor createInstance(Context context, CalendarProvider calendarProvider, SettingsManager settings) {
		if (instance != null) {
			instance.context.unregisterReceiver(instance.receiver);
		}
		instance = new NetworkMonitor(context, calendarProvider, settings);
		return instance;
	}
	
	/**
	 * Get the singleton, which must have been created by the service.
	 */
	public static synchronized NetworkMonitor getInstance() {
		if (instance == null)
			throw new LoggedException(TAG, "Can't get NetworkMonitor singleton: not created yet.");
		return instance;
	}
	
	/** Get the singleton, or null if not created yet. */
	public static synchronized NetworkMonitor peekInstance() {
		return instance;
	}
	
	/** Same as {@link #peekInstance()}. */
	public static NetworkMonitor getInstanceIfRunning() {
		return peekInstance();
	}
	
	/**
	 * Ask the next created instance to reload the mobile last counters.
	 */
	public static synchronized void markPendingReload() {
		pendingReload = true;
	}
	
	/**
	 * Called at boot: kernel counters restart at 0, so the next load of the counters
	 * sets all last values to 0.
	 */
	public static void markResetAfterBoot(Context context) {
		TechParams.putBoolean(context, K_RESET_AFTER_BOOT, true);
	}
	
	/** Whether the mobile counting log file exists. */
	public static boolean hasMobileLog() {
		NetworkMonitor monitor = peekInstance();
		return monitor != null && Util.getPrivateFile(monitor.context, MOBILE_LOG_FILE).exists();
	}
	
	/** Tail of the mobile counting log, or null if there is no log. */
	public static String getMobileLogTail() {
		return hasMobileLog() ? mobileLog.tail(500) : null;
	}
	
	/////////////////
	// Constructor //
	/////////////////

	public NetworkMonitor(Context context, CalendarProvider calendarProvider, SettingsManager inSettingsMgr) {

		this.context = context.getApplicationContext();
		
		settingsMgr = inSettingsMgr; 
		
		countWimaxAsMobile = SettingsManager.isCountWimaxAsMobile();
		
		analyticsManager = AnalyticsManager.peekInstance();
		timeChangeDetector = TimeChangeDetectorImpl.getInstance(this.context);
		nsAdapter = NetworkStatsAdapter.isSupported() ? new NetworkStatsAdapter(this.context) : null;
		
		// Real-time speed samples, one per network type (in NetworkType order)
		periodSetting = SettingsManager.getAutoRefreshIntervalSecs();
		rttInterval = toRttInterval(periodSetting);
		speedSamples = new ArrayList<SpeedSamples>();
		for (PeriodCounters.NetworkType type : PeriodCounters.NetworkType.values()) {
			speedSamples.add(new SpeedSamples(this.context, type.name(), rttInterval));
		}
		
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
		dayHistory = new DayHistory(this.context);
		weekHistory = new WeekHistory(this.context);
		monthHistory = new MonthHistory(this.context);
		planHistory = new PlanHistory(this.context, calendarProvider);
		
		// Initialize traffic counters structures
		mobileCounters = new UsageCounters2();
		wifiCounters = new PeriodCounters();
		roamingCounters = new PeriodCounters();
		
		reloadCounters();
		
		synchronized (NetworkMonitor.class) {
			if (pendingReload) {
				pendingReload = false;
				reloadMobileLastCounters();
			}
		}
	}
	
	/**
	 * Get device we are running on.
	 */
	private static DeviceProfile getHostDevice() {
		if (hostDevice == null) {
			hostDevice = DeviceManager.getInstance().currentProfile;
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
				countWimaxAsMobile = SettingsManager.isCountWimaxAsMobile();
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

	public UsageCounters2 getMobileCtrs() { return mobileCounters; }
	public PeriodCounters getWifiCtrs() { return wifiCounters; }
	
	/** Speed samples of the given network type, for the real-time graphs. */
	public SpeedSamples getSpeedSamples(PeriodCounters.NetworkType type) {
		return speedSamples.get(type.ordinal());
	}
	
	/** Whether the given boolean tech param is set. */
	public boolean isOptionEnabled(String key) {
		return TechParams.getBoolean(context, key, false);
	}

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
		mobileCounters.planTx = mobileCounters.planRx = wifiCounters.planTx = wifiCounters.planRx = roamingCounters.planTx = roamingCounters.planRx = 0L;
		startCountingDateMs = System.currentTimeMillis();	
		if (storeValues) storeCounterValues();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Plan counters reset.");
	}

	/**
	 * Initialize plan counters with given values and date of
	 * beginning of counting.
	 */
	public void setMobilePlanCounters(long rxCount, long txCount, long startCountingDateMs) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_PLAN, mobileCounters.planRx = rxCount);
		editor.putLong(K_TX_PLAN, mobileCounters.planTx = txCount);
		this.startCountingDateMs = startCountingDateMs;
		editor.putLong(K_PLAN_START_COUNTING_DATE_MS, startCountingDateMs);
		editor.commit();
		if (SettingsManager.isNotJustInstalled()) {
			planHistory.storePlanCounters(rxCount, txCount, wifiCounters.planRx, wifiCounters.planTx, roamingCounters.planRx, roamingCounters.planTx);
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
		editor.putLong(K_RX_PLAN_WIFI, wifiCounters.planRx = rxCount);
		editor.putLong(K_TX_PLAN_WIFI, wifiCounters.planTx = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Wifi plan counters set.");
	}

	/** Set plan counters for Roaming. */
	public void setRoamingPlanCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_PLAN_ROAMING, roamingCounters.planRx = rxCount);
		editor.putLong(K_TX_PLAN_ROAMING, roamingCounters.planTx = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Roaming plan counters set.");
	}

	/**
	 * Initialize day counters to 0.
	 * @param storeValues  If true, stores counter values to storage.
	 */
	public void resetDayCounters(boolean storeValues) {
		mobileCounters.dayTx = mobileCounters.dayRx = wifiCounters.dayTx = wifiCounters.dayRx = roamingCounters.dayTx = roamingCounters.dayRx = 0L;
		if (storeValues) storeCounterValues();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Day counters reset.");
	}
	public void resetDayCounters() { resetDayCounters(true); }

	/** Set day counters for mobile. */
	public void setMobileDayCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_DAY, mobileCounters.dayRx = rxCount);
		editor.putLong(K_TX_DAY, mobileCounters.dayTx = txCount);
		editor.commit();
		dayHistory.storeTodayCounters(rxCount, txCount, wifiCounters.dayRx, wifiCounters.dayTx, roamingCounters.dayRx, roamingCounters.dayTx);
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Mobile Day counters set.");
	}


	public void setWifiDayCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_DAY_WIFI, wifiCounters.dayRx = rxCount);
		editor.putLong(K_TX_DAY_WIFI, wifiCounters.dayTx = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Wifi Day counters set.");
	}

	/** Set day counters for Roaming. */
	public void setRoamingDayCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_DAY_ROAMING, roamingCounters.dayRx = rxCount);
		editor.putLong(K_TX_DAY_ROAMING, roamingCounters.dayTx = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Roaming Day counters set.");
	}

	/** Initialize week counters to 0. */
	public void resetWeekCounters(boolean storeValues) {
		mobileCounters.weekTx = mobileCounters.weekRx = wifiCounters.weekTx = wifiCounters.weekRx = roamingCounters.weekTx = roamingCounters.weekRx = 0L;
		if (storeValues) storeCounterValues();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Week counters reset.");
	}
	public void resetWeekCounters() { resetWeekCounters(true); }
	
	/** Set Week counters for mobile. */
	public void setMobileWeekCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_WEEK, mobileCounters.weekRx = rxCount);
		editor.putLong(K_TX_WEEK, mobileCounters.weekTx = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Week mobile counters set.");
	}

	public void setWifiWeekCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_WEEK_WIFI, wifiCounters.weekRx = rxCount);
		editor.putLong(K_TX_WEEK_WIFI, wifiCounters.weekTx = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Wifi Week counters set.");
	}

	/** Set Week counters for Roaming. */
	public void setRoamingWeekCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_WEEK_ROAMING, roamingCounters.weekRx = rxCount);
		editor.putLong(K_TX_WEEK_ROAMING, roamingCounters.weekTx = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Roaming Week counters set.");
	}

	/** Initialize month counters to 0. */
	public void resetMonthCounters(boolean storeValues) {
		mobileCounters.monthTx = mobileCounters.monthRx = wifiCounters.monthTx = wifiCounters.monthRx = roamingCounters.monthTx = roamingCounters.monthRx = 0L;
		if (storeValues) storeCounterValues();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month Counters reset.");
	}
	public void resetMonthCounters() { resetMonthCounters(true); }
	
	/** Set Month counters for mobile. */
	public void setMobileMonthCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_MONTH, mobileCounters.monthRx = rxCount);
		editor.putLong(K_TX_MONTH, mobileCounters.monthTx = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month mobile counters set.");
	}
	
	/** Set Month counters for Wifi. */
	public void setWifiMonthCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_MONTH_WIFI, wifiCounters.monthRx = rxCount);
		editor.putLong(K_TX_MONTH_WIFI, wifiCounters.monthTx = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month wifi counters set.");
	}
	
	/** Set Month counters for Roaming. */
	public void setRoamingMonthCounters(long rxCount, long txCount) {
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_MONTH_ROAMING, roamingCounters.monthRx = rxCount);
		editor.putLong(K_TX_MONTH_ROAMING, roamingCounters.monthTx = txCount);
		editor.commit();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "-> Month roaming counters set.");
	}
	
	/** Store given day counters (local, wifi, roaming) in today's history. */
	public void saveDayHistory(long localRx, long localTx, long wifiRx, long wifiTx, long roamingRx, long roamingTx) {
		dayHistory.storeTodayCounters(localRx, localTx, wifiRx, wifiTx, roamingRx, roamingTx);
	}
	
	/** Store given week counters (local, wifi, roaming) in the current week's history. */
	public void saveWeekHistory(long localRx, long localTx, long wifiRx, long wifiTx, long roamingRx, long roamingTx) {
		weekHistory.storeWeekCounters(localRx, localTx, wifiRx, wifiTx, roamingRx, roamingTx);
	}
	
	/** Store given month counters (local, wifi, roaming) in the current month's history. */
	public void saveMonthHistory(long localRx, long localTx, long wifiRx, long wifiTx, long roamingRx, long roamingTx) {
		monthHistory.storeMonthCounters(localRx, localTx, wifiRx, wifiTx, roamingRx, roamingTx);
	}
	
	/** Store given plan counters (local, wifi, roaming) in the current plan's history. */
	public void savePlanHistory(long localRx, long localTx, long wifiRx, long wifiTx, long roamingRx, long roamingTx) {
		planHistory.storePlanCounters(localRx, localTx, wifiRx, wifiTx, roamingRx, roamingTx);
	}
	
	/**
	 * Initialize RX & TX last values for mobile interface with current counter values.
	 */
	public synchronized void reloadMobileLastCounters() {
		long[] values = getCurrentMobileTrafficNumbers();
		if (values != null) {
			rxLast = values[0];
			txLast = values[1];
		} else { // No RX/TX information available
			txLast = rxLast = 0;
		}
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_LAST, rxLast);
		editor.putLong(K_TX_LAST, txLast);
		editor.commit();
	}
	
	public synchronized void reloadWimaxLastCounters() {
		long[] values = getCurrentWimaxTrafficNumbers();
		if (values != null) {
			rxLastWimax = values[0];
			txLastWimax = values[1];
		} else { // No RX/TX information available
			txLastWimax = rxLastWimax = 0;
		}
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_LAST_WIMAX, rxLastWimax);
		editor.putLong(K_TX_LAST_WIMAX, txLastWimax);
		editor.commit();			
	}
	
	public synchronized void reloadWifiLastCounters() {
		long[] values = getCurrentWifiTrafficNumbers();
		if (values != null) {
			rxLastWifi = values[0];
			txLastWifi = values[1];
		} else { // No RX/TX information available
			txLastWifi = rxLastWifi = 0;
		}
		SharedPreferences.Editor editor = storage.edit();
		editor.putLong(K_RX_LAST_WIFI, rxLastWifi);
		editor.putLong(K_TX_LAST_WIFI, txLastWifi);
		editor.commit();
	}
	
	///////////////////////////
	// Update traffic quotas //
	///////////////////////////

	/**
	 * Update traffic counters for Mobile (local or roaming) and Wifi with the deltas
	 * since last call, then store them. The mobile deltas go to the roaming counters
	 * when the previous state was roaming, unless roaming is counted as mobile.
	 * The update is then passed to the app usage counting and the real-time speed samples.
	 */
	public TrafficUpdate updateTraffic(NetMonitorService.NetEventType eventType,
			NetMonitorService.ConnectionState newState, NetMonitorService.ConnectionState prevState) {
		NetMonitorService.ConnectionState networkState = getMobileNetworkState();
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("updateTraffic called (%s), networkState: %s, previous: %s", eventType, networkState, prevState));
		
		// Tethered Wifi usage is counted as mobile only when interfaces are read directly
		boolean countWifiTetheringAsMobile = !shouldUseTrafficStats(context);
		boolean countAsRoaming = isRoamingState(prevState) && !SettingsManager.isCountRoamingAsMobile();
		long[] wifiUpdateResults = updateWifiTraffic(countWifiTetheringAsMobile);
		long[] mobileUpdateResults = updateMobileTraffic(wifiUpdateResults[2], wifiUpdateResults[3], countAsRoaming); // Pass deltas rxWifiTethered & txWifiTethered
		
	    storeCounterValues();

	    TrafficUpdate update = new TrafficUpdate();
	    update.rxQuota = mobileUpdateResults[0];
	    update.txQuota = mobileUpdateResults[1];
	    update.startCountingDateMs = mobileUpdateResults[2];
	    update.wifiRxPlan = wifiUpdateResults[0];
	    update.wifiTxPlan = wifiUpdateResults[1];
	    update.timestamp = System.currentTimeMillis();
	    update.mobileRxDelta = mobileUpdateResults[3];
	    update.mobileTxDelta = mobileUpdateResults[4];
	    update.wifiRxDelta = wifiUpdateResults[4];
	    update.wifiTxDelta = wifiUpdateResults[5];

	    // Real-time speed samples (B/s) since the previous update
	    long elapsedMs = update.timestamp - mobileCounters.lastUpdateTime;
	    if (mobileCounters.lastUpdateTime > 0L && elapsedMs > 0L) {
	    	long mobileRxSpeed = update.mobileRxDelta * 1000L / elapsedMs;
	    	long mobileTxSpeed = update.mobileTxDelta * 1000L / elapsedMs;
	    	getSpeedSamples(PeriodCounters.NetworkType.LOCAL).addSample(countAsRoaming ? 0L : mobileRxSpeed, countAsRoaming ? 0L : mobileTxSpeed, update.timestamp);
	    	getSpeedSamples(PeriodCounters.NetworkType.ROAMING).addSample(countAsRoaming ? mobileRxSpeed : 0L, countAsRoaming ? mobileTxSpeed : 0L, update.timestamp);
	    	getSpeedSamples(PeriodCounters.NetworkType.WIFI).addSample(update.wifiRxDelta * 1000L / elapsedMs, update.wifiTxDelta * 1000L / elapsedMs, update.timestamp);
	    }
	    mobileCounters.lastUpdateTime = update.timestamp;

	    // Per-application usage
	    if (AppUsageUpdater.isAvailable(context)) {
	    	AppUsageUpdater.getInstance(context).updateUsages(isNetworkStatsAvailable(context) ? nsAdapter : null,
	    			isWimaxSupported && countWimaxAsMobile, prevState, newState, update, false);
	    }

	    return update;
	}
	
	/**
	 * @param rxDeltaWifiTethered   Delta on RX for Wifi tethering (0 if not applicable)
	 * @param txDeltaWifiTethered   Delta for TX for Wifi tethering (0 if not applicable)
	 * @param roaming   Whether the deltas go to the roaming counters
	 */
	private long[] updateMobileTraffic(long rxDeltaWifiTethered, long txDeltaWifiTethered, boolean roaming) {
        long rxCur = 0, txCur = 0;
		long rxDeltaWimax = 0, txDeltaWimax = 0;
		long rxDeltaMobile = 0, txDeltaMobile = 0;

        long[] currentTraffic = getCurrentMobileTrafficNumbers();
        if (currentTraffic != null) { // If traffic counters readings succeeded, otherwise skip and consider data usage will be 0
            rxCur = currentTraffic[0];
            txCur = currentTraffic[1];
            // Readjust last values if the interface counters were reset
            long rxLastAdjusted = NetTypes.counterReset(rxCur, rxLast);
            long txLastAdjusted = NetTypes.counterReset(txCur, txLast);
            if (rxLastAdjusted != rxLast || txLastAdjusted != txLast) {
	           Log.w(TAG, "updateTraffic: rxBytes < rxLast or txBytes < txLast (mobile interface restarted) => adjust rxLast and txLast");
            }
                         
            if (!isVpnActive() || NetTypes.isMobileConnected(context)) {
	            rxDeltaMobile = rxCur - rxLastAdjusted;
	            txDeltaMobile = txCur - txLastAdjusted;
            }
            mobileLog.logSnapshot(context, CountingLogger.createSnapshot(context, rxCur, txCur, rxLastAdjusted, txLastAdjusted, rxDeltaMobile + txDeltaMobile));
            
            // Update (final) Last counters
            rxLast = rxCur; txLast = txCur;
        }
        
		if (isWimaxSupported && countWimaxAsMobile) {
			currentTraffic = getCurrentWimaxTrafficNumbers();
			if (currentTraffic != null) { // If traffic counters readings succeeded, otherwise skip and consider data usage will be 0
				rxCur = currentTraffic[0];
				txCur = currentTraffic[1];
            
				long rxLastAdjusted = NetTypes.counterReset(rxCur, rxLastWimax);
				long txLastAdjusted = NetTypes.counterReset(txCur, txLastWimax);
				if (rxLastAdjusted != rxLastWimax || txLastAdjusted != txLastWimax) {
					Log.w(TAG, "updateTraffic: rxBytes < rxLastWimax or txBytes < txLastWimax (WiMAX interface restarted) => adjust rxLastWimax and txLastWimax");
				}
            
				if (!isVpnActive() || NetTypes.isConnectedToInternetViaWimax(context)) {
					rxDeltaWimax= rxCur - rxLastAdjusted;
					txDeltaWimax = txCur - txLastAdjusted;
				}
            
				// Update (final) Last counters
				rxLastWimax = rxCur;
				txLastWimax = txCur;
			}
		}

		// Add resulting deltas for mobile/WiMAX & Wifi tethering on it
		long rxDeltaTot = rxDeltaMobile + rxDeltaWifiTethered + rxDeltaWimax;
		long txDeltaTot = txDeltaMobile + txDeltaWifiTethered + txDeltaWimax;
	
		/********************************************
		 * Apply deltas to sub period counters (plan, day, week, month)
		 ********************************************/
		PeriodCounters counters = roaming ? roamingCounters : mobileCounters;
		if (rxDeltaTot > 0) {
			counters.planRx += rxDeltaTot;
			counters.dayRx += rxDeltaTot;
			counters.weekRx += rxDeltaTot;
			counters.monthRx += rxDeltaTot;
		}
		if (txDeltaTot > 0) {
			counters.planTx += txDeltaTot;
			counters.dayTx += txDeltaTot;
			counters.weekTx += txDeltaTot;
			counters.monthTx += txDeltaTot;
		}

		return new long[] {
			mobileCounters.planRx, mobileCounters.planTx, startCountingDateMs,
			rxDeltaTot > 0 ? rxDeltaTot : 0, txDeltaTot > 0 ? txDeltaTot : 0 // Deltas counted
		};
	}
    /**
     * @return <code>true</code> when there is a VPN connection active, <code>false</code>
     * otherwise.
     */
    private boolean isVpnActive() {
    	boolean vpnActive;
		switch (trackedVpnState) {
		case UNKNOWN:
			// Look for an active VPN interface
			String vpnInterface = NetTypes.getVpnInterface(context);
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
         		wifiCounters.planRx,
         		wifiCounters.planTx,
         		0, // rxDelta
         		0, // txDelta
         		0, 0 // Deltas counted as Wifi
			};
		}
        
        long rxBytes = currentTraffic[0];
        long txBytes = currentTraffic[1];
        
        // Readjust last values if the interface counters were reset
        long rxLastAdjusted = NetTypes.counterReset(rxBytes, rxLastWifi);
        long txLastAdjusted = NetTypes.counterReset(txBytes, txLastWifi);
        if (rxLastAdjusted != rxLastWifi || txLastAdjusted != txLastWifi) {
            Log.w(TAG, "updateWifiTraffic: rxBytes < rxLast or txBytes < txLast (WiFi interface restarted) => adjust rxLast and txLast");
        }
        long rxDelta = rxBytes - rxLastAdjusted;
        long txDelta = txBytes - txLastAdjusted;
        long rxWifiTethered = 0, txWifiTethered = 0;
        long rxWifiCounted = 0, txWifiCounted = 0;
        
        String wifiTetheringInterfaceName = NetTypes.getWifiTetheringInterfaceName(context);
        if (wifiTetheringInterfaceName != null) {
			if (wifiTetheringInterfaceName.equals(NetTypes.getWifiNetworkInterfaceName(context)) // AP (mobile hotspot)
					&& countTetheredWifiUsageAsMobile) {
				rxWifiTethered = rxDelta > 0 ? rxDelta : 0;
				txWifiTethered = txDelta > 0 ? txDelta : 0;
			} else {
				// Tethering => ignore Wifi usage
				if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, "updateWifiTraffic: tethering via Wifi => ignore Wifi usage");
			}
        } else { // No tethering => count as Wifi usage
			if (rxDelta > 0) {
				wifiCounters.planRx += rxDelta; wifiCounters.dayRx += rxDelta; wifiCounters.weekRx += rxDelta; wifiCounters.monthRx += rxDelta;
				rxWifiCounted = rxDelta;
			}
			if (txDelta > 0) {
				wifiCounters.planTx += txDelta; wifiCounters.dayTx += txDelta; wifiCounters.weekTx += txDelta; wifiCounters.monthTx += txDelta; 
				txWifiCounted = txDelta;
			}
        }
		
		rxLastWifi = rxBytes; txLastWifi = txBytes;
		
		return new long[] { // Plan values, deltas for Wifi tethering (if OK), and deltas counted as Wifi
			wifiCounters.planRx, wifiCounters.planTx, rxWifiTethered, txWifiTethered, rxWifiCounted, txWifiCounted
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
			
		if (NetworkMonitor.shouldUseTrafficStats(context)) {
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
				mobileNetworkInterface = NetTypes.getMobileNetworkInterfaceName(context);
				if (mobileNetworkInterface == null) return null; // No interface available => no way to get traffic numbers
				setMobileNetworkInterface(mobileNetworkInterface);
			}
		    traffic = NetTypes.parseCounters(mobileNetworkInterface);
		}
    	
		return traffic;
	}
	
	/** Re-check stuff related to mobile counting method (e.g. on connectivity change). */
	public static void reinitialize() {
		checkTrafficStatsMethodsAvailability();
		
		// Re-check the interface name
		NetTypes.forgetMobileNetworkInterfaceName();
		mobileNetworkInterface = NetTypes.getMobileNetworkInterfaceName(getInstance().context);
	}
	
	/**
	 * Get [rxBytes, txBytes] for Wifi interface.
	 * If the Wifi interface is not available,
	 * returns null.
	 */
	public long[] getCurrentWifiTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Getting traffic numbers for Wifi interface");
	    
		if (wifiNetworkInterface == null) {
			wifiNetworkInterface = NetTypes.getWifiNetworkInterfaceName(context);
			if (wifiNetworkInterface == null) return null; // No interface available => no way to get traffic numbers
			setWifiNetworkInterface(wifiNetworkInterface);
		}
	    return NetTypes.parseCounters(wifiNetworkInterface);
	}
	
	/**
	 * Get [rxBytes, txBytes] for WiMAX interface.
	 * If the WiMAX interface is not available,
	 * returns null.
	 */
	public long[] getCurrentWimaxTrafficNumbers() {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Getting traffic numbers for WiMAX interface");
	    
		if (wimaxNetworkInterface == null) {
			wimaxNetworkInterface = NetTypes.getWimaxNetworkInterfaceName(context);
			if (wimaxNetworkInterface == null) return null; // No interface available => no way to get traffic numbers
			setWimaxNetworkInterface(wimaxNetworkInterface);
		}
		
	    return NetTypes.parseCounters(wimaxNetworkInterface);
	}
	
	/**
	 * Returns state of mobile network connection.
	 * On the emulator, with no active network, reports roaming if the emulator is roaming.
	 */
	public NetMonitorService.ConnectionState getMobileNetworkState() {
		NetworkInfo cxInfo = cxMgr.getActiveNetworkInfo();
		NetMonitorService.ConnectionState state = NetMonitorService.ConnectionState.NOT_CONNECTED;
		if (cxInfo == null) {
	    	if (getHostDevice() instanceof AndroidEmulatorProfile && NetTypes.isRoaming(context)) {
	    		state = NetMonitorService.ConnectionState.CONNECTED_ROAMING;
	    	}				
		} else if (cxInfo.isConnected()) {
			int netType = cxInfo.getType();
			if (NetTypes.isMobile(netType) || netType == ConnectivityManager.TYPE_WIMAX && countWimaxAsMobile) {
    			state = cxInfo.isRoaming() ?
    				NetMonitorService.ConnectionState.CONNECTED_ROAMING
    				: NetMonitorService.ConnectionState.CONNECTED_LOCAL;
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
		return isConnectedState(getMobileNetworkState());
	}
	/** state-aware version to avoid unuseful calls to cxMgr. */
	public static boolean isConnectedState(NetMonitorService.ConnectionState state) {
		return state == NetMonitorService.ConnectionState.CONNECTED_ROAMING
			|| state == NetMonitorService.ConnectionState.CONNECTED_LOCAL;
	}
	
	public boolean isRoamingOnMobileNetwork() {
		return isRoamingState(getMobileNetworkState());
	}
	/** state-aware version to avoid unuseful calls to cxMgr. */
	public static boolean isRoamingState(NetMonitorService.ConnectionState state) {
		return state == NetMonitorService.ConnectionState.CONNECTED_ROAMING;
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
		editor.putLong(K_RX_PLAN, mobileCounters.planRx);
		editor.putLong(K_TX_PLAN, mobileCounters.planTx);
		editor.putLong(K_RX_DAY, mobileCounters.dayRx);
		editor.putLong(K_TX_DAY, mobileCounters.dayTx);
		editor.putLong(K_RX_WEEK, mobileCounters.weekRx);
		editor.putLong(K_TX_WEEK, mobileCounters.weekTx);
		editor.putLong(K_RX_MONTH, mobileCounters.monthRx);
		editor.putLong(K_TX_MONTH, mobileCounters.monthTx);
		editor.putLong(K_RX_LAST, rxLast);
		editor.putLong(K_TX_LAST, txLast);
		editor.putLong(K_RX_LAST_WIMAX, rxLastWimax);
		editor.putLong(K_TX_LAST_WIMAX, txLastWimax);
		editor.putLong(K_PLAN_START_COUNTING_DATE_MS, startCountingDateMs);
		// Wifi
		editor.putLong(K_RX_PLAN_WIFI, wifiCounters.planRx);
		editor.putLong(K_TX_PLAN_WIFI, wifiCounters.planTx);
		editor.putLong(K_RX_DAY_WIFI, wifiCounters.dayRx);
		editor.putLong(K_TX_DAY_WIFI, wifiCounters.dayTx);
		editor.putLong(K_RX_WEEK_WIFI, wifiCounters.weekRx);
		editor.putLong(K_TX_WEEK_WIFI, wifiCounters.weekTx);
		editor.putLong(K_RX_MONTH_WIFI, wifiCounters.monthRx);
		editor.putLong(K_TX_MONTH_WIFI, wifiCounters.monthTx);
		editor.putLong(K_RX_LAST_WIFI, rxLastWifi);
		editor.putLong(K_TX_LAST_WIFI, txLastWifi);
		// Roaming
		editor.putLong(K_RX_PLAN_ROAMING, roamingCounters.planRx);
		editor.putLong(K_TX_PLAN_ROAMING, roamingCounters.planTx);
		editor.putLong(K_RX_DAY_ROAMING, roamingCounters.dayRx);
		editor.putLong(K_TX_DAY_ROAMING, roamingCounters.dayTx);
		editor.putLong(K_RX_WEEK_ROAMING, roamingCounters.weekRx);
		editor.putLong(K_TX_WEEK_ROAMING, roamingCounters.weekTx);
		editor.putLong(K_RX_MONTH_ROAMING, roamingCounters.monthRx);
		editor.putLong(K_TX_MONTH_ROAMING, roamingCounters.monthTx);
		
		editor.commit();
		
		// Record today's, current week's, month's and plan's counters in history
		saveDayHistory(mobileCounters.dayRx, mobileCounters.dayTx, wifiCounters.dayRx, wifiCounters.dayTx, roamingCounters.dayRx, roamingCounters.dayTx);
		saveWeekHistory(mobileCounters.weekRx, mobileCounters.weekTx, wifiCounters.weekRx, wifiCounters.weekTx, roamingCounters.weekRx, roamingCounters.weekTx);
		saveMonthHistory(mobileCounters.monthRx, mobileCounters.monthTx, wifiCounters.monthRx, wifiCounters.monthTx, roamingCounters.monthRx, roamingCounters.monthTx);
		if (SettingsManager.isNotJustInstalled()) {
			savePlanHistory(mobileCounters.planRx, mobileCounters.planTx, wifiCounters.planRx, wifiCounters.planTx, roamingCounters.planRx, roamingCounters.planTx);
		}
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Saved counter values to storage");
	}
	
	/**
	 * Called when a day, week, month or plan period ended and its counters were reset:
	 * stores the counters, which starts the history of the new periods.
	 */
	public void onPeriodChanged() {
		storeCounterValues();
	}
	
	/**
	 * Set whether today's counters must not be adjusted to the Android 6+ NetworkStats day
	 * usage (e.g. after they were restored); cleared when the period changes.
	 */
	public void updateNetworkStatsDay(boolean doNotAdjust) {
		TechParams.putBoolean(context, "nsDoNotAdjustMobileDayCounter", doNotAdjust);
		TechParams.putBoolean(context, "nsDoNotAdjustWifiDayCounter", doNotAdjust);
	}
	
	/**
	 * Set date at which counting of mobile plan started (epoch millis).
	 */
	public void setStartCountingDateMs(long dateInMillis) {
		startCountingDateMs = dateInMillis; 
	}

	/**
	 * Load counter values from storage, or initialize them on first run
	 * after install. Values stored under legacy keys are migrated.
	 */
	public void reloadCounters() {
		// Retrieve mobile info
		SharedPreferences storage = this.storage;
		long rxQuota = storage.getLong(K_RX_PLAN, -1L);
		long rxOldQuota = storage.getLong(K_RX_QUOTA_OLD, -1L);
		boolean firstTimeInitOfAllCounters = rxOldQuota == -1L && rxQuota == -1L;
		if (firstTimeInitOfAllCounters) { // First time after install
			reloadMobileLastCounters(); // Init RX/TX last values with current ones
			reloadWimaxLastCounters();
			reloadWifiLastCounters();
			resetAllCounters(); // Reset all (volatile and persistent) plan, day, week and month counters
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "First time after install => init all counter values");
		} else { // Restore them from storage
			if (rxOldQuota != -1L) { // We have an old value, need to upgrade
				// Move old keys to new ones and resave them
				rxQuota = rxOldQuota;
				mobileCounters.planTx = storage.getLong(K_TX_QUOTA_OLD, -1L);
				storage.edit()
					.putLong(K_RX_PLAN, rxQuota)
					.putLong(K_TX_PLAN, mobileCounters.planTx)
					.putLong(K_RX_DAY, 0L).putLong(K_TX_DAY, 0L) // Day, week and month counters start at 0
					.putLong(K_RX_WEEK, 0L).putLong(K_TX_WEEK, 0L)
					.putLong(K_RX_MONTH, 0L).putLong(K_TX_MONTH, 0L)
					.remove(K_RX_QUOTA_OLD) // Delete old keys, consider new values instead from now on.
					.remove(K_TX_QUOTA_OLD)
					.commit();
				
				resetDayCounters(false);
				resetWeekCounters(false);
				resetMonthCounters(false);
			} else {
				mobileCounters.planTx = storage.getLong(K_TX_PLAN, -1L);
			}
			mobileCounters.planRx = rxQuota;
			mobileCounters.dayRx = storage.getLong(K_RX_DAY, -1L);
			mobileCounters.dayTx = storage.getLong(K_TX_DAY, -1L);
			mobileCounters.weekRx = storage.getLong(K_RX_WEEK, -1L);
			mobileCounters.weekTx = storage.getLong(K_TX_WEEK, -1L);
			mobileCounters.monthRx = storage.getLong(K_RX_MONTH, -1L);
			mobileCounters.monthTx = storage.getLong(K_TX_MONTH, -1L);
			rxLast = storage.getLong(K_RX_LAST, -1L);
			txLast = storage.getLong(K_TX_LAST, -1L);
			rxLastWimax = storage.getLong(K_RX_LAST_WIMAX, -1L);
			txLastWimax = storage.getLong(K_TX_LAST_WIMAX, -1L);
			// WiMAX last values not stored yet => init them
			if (rxLastWimax == -1L || txLastWimax == -1L) {
				reloadWimaxLastCounters();
			}
			
			startCountingDateMs = storage.getLong(K_PLAN_START_COUNTING_DATE_MS, -1L);
			
			rxLastWifi = storage.getLong(K_RX_LAST_WIFI, -1L);
			if (rxLastWifi == -1L) {
				wifiCounters = new PeriodCounters();
				reloadWifiLastCounters();
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Wifi counters not found on storage => first time init");
			} else {
				// Restore them from storage
				txLastWifi = storage.getLong(K_TX_LAST_WIFI, -1L);
				wifiCounters.planRx = storage.getLong(K_RX_PLAN_WIFI, -1L);
				wifiCounters.planTx = storage.getLong(K_TX_PLAN_WIFI, -1L);
				wifiCounters.dayRx = storage.getLong(K_RX_DAY_WIFI, -1L);
				wifiCounters.dayTx = storage.getLong(K_TX_DAY_WIFI, -1L);
				wifiCounters.weekRx = storage.getLong(K_RX_WEEK_WIFI, -1L);
				wifiCounters.weekTx = storage.getLong(K_TX_WEEK_WIFI, -1L);
				wifiCounters.monthRx = storage.getLong(K_RX_MONTH_WIFI, -1L);
				wifiCounters.monthTx = storage.getLong(K_TX_MONTH_WIFI, -1L);
				if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Loaded counter values from storage");
			}
			
			// Roaming counters (not stored by older versions => 0)
			roamingCounters.planRx = storage.getLong(K_RX_PLAN_ROAMING, 0L);
			roamingCounters.planTx = storage.getLong(K_TX_PLAN_ROAMING, 0L);
			roamingCounters.dayRx = storage.getLong(K_RX_DAY_ROAMING, 0L);
			roamingCounters.dayTx = storage.getLong(K_TX_DAY_ROAMING, 0L);
			roamingCounters.weekRx = storage.getLong(K_RX_WEEK_ROAMING, 0L);
			roamingCounters.weekTx = storage.getLong(K_TX_WEEK_ROAMING, 0L);
			roamingCounters.monthRx = storage.getLong(K_RX_MONTH_ROAMING, 0L);
			roamingCounters.monthTx = storage.getLong(K_TX_MONTH_ROAMING, 0L);
		}
		
		// Kernel counters restarted at 0 after a boot: count all traffic since then
		if (TechParams.getBoolean(context, K_RESET_AFTER_BOOT, false)) {
			if (!firstTimeInitOfAllCounters) {
				rxLast = txLast = rxLastWimax = txLastWimax = rxLastWifi = txLastWifi = 0L;
			}
			TechParams.putBoolean(context, K_RESET_AFTER_BOOT, false);
		}
		
		// Dump read values into log
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, String.format("Mobile: rxPlan=%d txPlan=%d rxLast=%d txLast=%d rxLastWimax=%d txLastWimax=%d",
				rxQuota, mobileCounters.planTx, rxLast, txLast, rxLastWimax, txLastWimax));
			Log.v(TAG, String.format("Wifi:   rxPlan=%d txPlan=%d rxLast=%d txLast=%d",
				wifiCounters.planRx, wifiCounters.planTx, rxLastWifi, txLastWifi));			
		}
	}

	////////////
	// Fields //
	////////////
	
	public PlanHistory planHistory;
	
	public DayHistory dayHistory;
	
	public WeekHistory weekHistory;
	
	public MonthHistory monthHistory;

	/**
	 * Member providing shortcuts to mobile traffic counters
	 */
	public UsageCounters2 mobileCounters;
	
	/**
	 * Member providing shortcuts to WiFi traffic counters
	 */
	public PeriodCounters wifiCounters;
	
	/**
	 * Member providing shortcuts to Roaming traffic counters
	 */
	public PeriodCounters roamingCounters;
	
	/** Last values read (mobile, WiMAX, Wifi), to compute deltas */
	private long rxLast, txLast, rxLastWimax, txLastWimax, rxLastWifi, txLastWifi;
	
	public Context context;
	
	/** Interface to shared preferences */
	private SharedPreferences storage;
	
	private SettingsManager settingsMgr;
	
	/** Analytics upload manager, or null if none runs */
	public AnalyticsManager analyticsManager;
	
	/** Source of day and time change events */
	public TimeChangeDetector timeChangeDetector;
	
	/** Android 6+ NetworkStats adapter, or null if not supported */
	private NetworkStatsAdapter nsAdapter;
	
	/** Auto-refresh interval (s) the speed samples were set for */
	public int periodSetting;
	
	/** Window (s) of the real-time speed samples */
	public int rttInterval;
	
	/** Real-time speed samples, one per network type (NetworkType order) */
	public List<SpeedSamples> speedSamples;
	
	/**
	 * Main interface to Android services for connectivity management. 
	 */
	private ConnectivityManager cxMgr;
	public long startCountingDateMs;
	
	/**
	 * Whether the device knows the WiMAX network type.
	 */
	private boolean isWimaxSupported;
	
	/**
	 * true if WiMAX data traffic should be counted as if it were Mobile data
	 */
	private boolean countWimaxAsMobile;

}
