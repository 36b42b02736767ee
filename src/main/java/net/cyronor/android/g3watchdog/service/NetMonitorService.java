/*
 * Runs a background loop that reads traffic counters through NetworkMonitor, compares mobile plan
 * usage with the quota and the warning threshold, broadcasts a data-changed intent carrying status
 * and end-of-plan projection, and posts, updates or removes the status notification. onCreate
 * loads the persisted day, week and month period bounds and the plan dates, registers
 * ActionReceiver for the app's actions and for connectivity changes, schedules a midnight alarm
 * and evaluates the initial connection. The loop and the receiver serialize on the static
 * monitorLock: the receiver changes counters, settings-derived fields or periods, then wakes the
 * thread with an interrupt or starts a single-iteration thread. Each counting period rolls over
 * inside the loop once the current time passes its stored inclusive end date. Static checks for
 * Android version, device model and app upgrades run once per process and cache their answers.
 */
package net.cyronor.android.g3watchdog.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import com.crashlytics.android.Crashlytics;

import net.cyronor.android.g3watchdog.ParamsManager;
import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.UpdateMgr;
import net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;
import net.cyronor.android.g3watchdog.backup.DbBackupManager;
import net.cyronor.android.g3watchdog.compat.Compat;
import net.cyronor.android.g3watchdog.data.AnalyticsCollector;
import net.cyronor.android.g3watchdog.data.AnalyticsUtil;
import net.cyronor.android.g3watchdog.device.DeviceManager;
import net.cyronor.android.g3watchdog.device.DeviceProfile;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.net.disabling.DataEnabledWatcher;
import net.cyronor.android.g3watchdog.net.disabling.DisablerRegistry;
import net.cyronor.android.g3watchdog.net.disabling.G3WNetworkDisabler;
import net.cyronor.android.g3watchdog.net.disabling.NetworkDisabler;
import net.cyronor.android.g3watchdog.net.tracking.InterfaceTracker;
import net.cyronor.android.g3watchdog.report.AppUsageUpdater;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.rtt.SpeedSamples;
import net.cyronor.android.g3watchdog.settings.SettingsActivity;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * The service responsible for monitoring data traffic and performing any action
 * triggered by defined thresholds being reached.
 */
public class NetMonitorService extends Service implements Runnable,
		CalendarProvider {

	//======================================================================
	// MEMBERS
	//======================================================================

	private static final String TAG = "3gw.Service";

	static int[] networkTypes = { 0, 2, 3, 4, 5 };

	/**
	 * Resolved once when the class loads; onConnectionChanged asks this profile whether
	 * NetworkMonitor must be reinitialized before the mobile state is read.
	 */
	private static DeviceProfile deviceProfile = DeviceManager.getInstance().currentProfile;

	// SDK version, as an int.
	private static int sdkVersion = SdkFlags.sdkInt;

	// =========================
	// Monitor thread class and state
	// =========================
	/**
	 * The thread executing the traffic measurement code.
	 */
	Thread monitorThread;

	/**
	 * Status listener, notified on changes in the monitor thread status.
	 */
	private MonitorThreadHealthChecker statusListener;

	/**
	 * Constants values used to set the monitor thread monitorMode.
	 */
	private static final class MonitorMode {
		/**
		 * The monitorMode value to apply for the monitor thread to be idle
		 * (normal cycling).
		 */
		public static final int IDLE = 1;
		/**
		 * The monitorMode value to request for a forced counters update.
		 */
		public static final int REQUESTED = 2;
		/**
		 * The monitorMode value to apply for a fast refresh.
		 */
		public static final int FORCED = 3;
	}

	/**
	 * The monitor mode used during one iteration of the thread loop.
	 */
	private volatile int monitorMode;

	/**
	 * Set whenever the counting period settings have just been changed. See
	 * associated usage in the monitor thread method.
	 */
	private volatile boolean planChanged;

	/**
	 * Date and time (ms since Epoch) the thread most recently broadcast a data
	 * update.
	 */
	private long lastBroadcastTime;

	/**
	 * Date and time (ms since Epoch) the status notification was last posted.
	 */
	private long lastNotificationTime;

	// =========================
	// Settings and preferences
	// =========================
	/**
	 * The status color for status = OK.
	 */
	private int colorOk;

	/**
	 * The status color for status = Warning.
	 */
	private int colorWarning;

	/**
	 * The status color for status = Critical.
	 */
	private int colorCritical;

	/**
	 * The names of weekdays to use for formatting purpose.
	 */
	private String[] weekdayNames;

	/**
	 * Volume level (bytes) to warn at.
	 */
	private long warningThreshold;

	/**
	 * Day counting period start date.
	 */
	private Calendar dayStartDate;

	/**
	 * Day counting period end date (included).
	 */
	private Calendar dayEndDate;

	/**
	 * Week counting period start date.
	 */
	private Calendar weekStartDate;

	/**
	 * Week counting period end date (included).
	 */
	private Calendar weekEndDate;

	/**
	 * Month counting period start date.
	 */
	private Calendar monthStartDate;

	/**
	 * Month counting period end date (included).
	 */
	private Calendar monthEndDate;

	/**
	 * Start date for the current user plan period.
	 */
	private Calendar planStartDate;

	/**
	 * End date (included) for the current user plan period (including the last
	 * millisecond).
	 */
	private Calendar planEndDate;

	/**
	 * Persistent storage for period start and end dates.
	 */
	private StartEndDateStore countersStore;

	// =========================
	// Model: traffic measurement and status
	// =========================
	/**
	 * Loads and stores counter values.
	 */
	NetworkMonitor netCounters;

	/**
	 * True when network monitoring has just started.
	 */
	private boolean firstRun;

	/**
	 * Time (ms since Epoch) of the latest monitoring iteration.
	 */
	long lastCheckTime;

	/**
	 * The current usage status, updated for each measurement iteration.
	 */
	private UsageStatus status;

	/**
	 * The status for the previous iteration of the measurement loop.
	 */
	private UsageStatus previousStatus;

	/**
	 * Cached result of the Android version update check.
	 */
	private static Boolean androidVersionChanged = null;

	/**
	 * Cached result of the device model change check.
	 */
	private static Boolean deviceModelChanged = null;

	/**
	 * True if a version upgrade has been performed since the last run.
	 */
	private static Boolean versionUpgradeDone = null;

	/**
	 * Lock shared by the monitoring iteration and the action receiver.
	 */
	private static Object monitorLock = new Object();

	// =========================
	// Network, connection and monitor state
	// =========================
	/**
	 * Manager used to notify status changes onto the notification bar.
	 */
	private NotificationManager notificationManager;

	/**
	 * True when the service has been started in the foreground with its
	 * notification.
	 */
	private boolean notificationShown;

	/**
	 * The receiver for service actions and connectivity changes.
	 */
	private BroadcastReceiver actionReceiver;

	/**
	 * The most recently known mobile connection state.
	 */
	private ConnectionState connectionState;

	// =========================
	// Miscellaneous
	// =========================
	Context context;

	/**
	 * Duration (in ms) of the monitor thread sleep period between two data
	 * checks.
	 */
	long sleepMs;

	/**
	 * True if an exit of the monitoring loop has been externally requested.
	 */
	private volatile boolean stopRequested;

	/**
	 * True if only one iteration is requested.
	 */
	private volatile boolean singleIterationRequested;

	/**
	 * True if access to optional Advanced Usage Report is possible.
	 */
	private boolean reportEnabled;

	/**
	 * Access to the advanced usage report data (or null if reportEnabled flag
	 * is false).
	 */
	private StdAppUsageUpdater usageRecorder;

	/**
	 * The settings used by this service.
	 */
	private SettingsManager settings;

	/**
	 * The manager of network disabling capabilities supported by the current
	 * device.
	 */
	private DisablerRegistry disablerRegistry;

	/**
	 * Reference to the base disabler.
	 */
	private G3WNetworkDisabler disabler;

	/**
	 * Observer of the system setting related to the disabling state.
	 */
	private DataEnabledWatcher disablingObserver;

	/**
	 * The backup manager that performs auto backup.
	 */
	private DbBackupManager backupManager;

	//======================================================================
	// METHODS
	//======================================================================

	private final IBinder binder = new LocalBinder();

	/**
	 * Class for clients to access.
	 */
	public final class LocalBinder extends Binder {
		/**
		 * Returns the outer service instance, so a client bound in the same process can call its
		 * methods directly rather than through IPC.
		 */
		public NetMonitorService getService() {
			return NetMonitorService.this;
		}
	}

	/**
	 * Static entry used by the receiver's handlers; fastUpdate true selects MonitorMode.FORCED and
	 * false selects MonitorMode.REQUESTED, and only REQUESTED bypasses the notification throttle
	 * in run.
	 */
	public static void requestAutoRefresh(NetMonitorService service, boolean fastUpdate) {
		service.requestRefresh(fastUpdate);
	}

	/**
	 * Returns the planStartDate field itself rather than a copy. updatePlanPeriod and
	 * applyFirstDayOfWeek later replace that field with new objects, so a caller holding the old
	 * reference keeps the old plan start.
	 */
	@Override
	public final Calendar getCalendar() {
		return planStartDate;
	}

	/**
	 * The lock is static, so every instance of the service and its receiver share one monitor;
	 * holding it keeps a receiver action from interleaving with a monitoring iteration.
	 */
	public static Object getMonitorLock() {
		return monitorLock;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the chosen language because a configuration change can reload resources in the
		// system locale.
		Util.setAppLocale(context, settings.getLanguage());
	}

	@Override
	public void onCreate() {
		// Set-up order matters: settings are obtained before the locale and the first day of week
		// are applied, and plan and period dates are filled in before NetworkMonitor is created
		// with this service as its CalendarProvider.
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "onCreate called");
		this.context = getApplicationContext();
		notificationShown = false;

		this.firstRun = true;
		// The health checker gets a back reference to this service before any thread start or stop
		// can notify it.
		this.statusListener = new MonitorThreadHealthChecker();
		statusListener.service = this;
		this.settings = SettingsManager.getInstance(context);
		AnalyticsUtil.getInstance(context);
		AnalyticsCollector.getInstance(context, ParamsManager.getInstance(context));
		this.planChanged = false;

		Util.setAppLocale(context, settings.getLanguage());
		// The first day of week is cached here, before resetWeekPeriod can compute week bounds
		// from Util.getFirstDayOfWeek.
		Util.setFirstDayOfWeekCache(settings.getFirstDayOfWeek());

		this.backupManager = DbBackupManager.getInstance(context);

		// Indexed in run by DAY_OF_WEEK - 1; Calendar.SUNDAY is 1, so the entry at index 0 is
		// taken for Sunday.
		weekdayNames = getResources().getStringArray(R.array.weekdays);

		Resources res = getResources();
		colorOk = res.getColor(R.color.statusColorOk);
		colorWarning = res.getColor(R.color.statusColorWarning);
		colorCritical = res.getColor(R.color.statusColorCritical);

		// The base disabler is kept for the manual enable and disable actions, while the active
		// disabler is looked up on each use through getDisablingState.
		disablerRegistry = DisablerRegistry.getInstance(context, settings);
		this.disabler = disablerRegistry.getBaseDisabler();
		this.disablingObserver = new DataEnabledWatcher(context);

		// Load persisted start/end date values.
		this.countersStore = new StartEndDateStore(context);
		// Plan start and end must exist before the loop's first iteration, which formats and
		// compares planEndDate without a null check.
		updatePlanPeriod();
		updateWarningThreshold();
		// A null result is treated as no persisted day period, and the three periods are then
		// rebuilt from the current date.
		Calendar storedDate = countersStore.getDate("dayStartDateMs");
		boolean reset;
		if (storedDate != null) {
			// A stored day start date at or after tomorrow is invalid: reset.
			Calendar tomorrow = new GregorianCalendar();
			// Rebuilds the calendar from year, month and day only, giving today at 00:00; adding
			// one day gives tomorrow's midnight. At 14:30 on the 10th, a stored day start on the
			// 11th or later counts as invalid, which covers a clock moved backwards.
			tomorrow = new GregorianCalendar(tomorrow.get(Calendar.YEAR),
					tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
			tomorrow.add(Calendar.DATE, 1);
			if (storedDate.compareTo(tomorrow) >= 0)
				reset = true;
			else
				reset = false;
		} else {
			reset = true;
		}

		// When the day period is invalid the week and month periods are rebuilt as well, even if
		// stored values exist for them.
		if (reset) {
			resetDayPeriod();
			resetWeekPeriod();
			resetMonthPeriod();
		} else {
			dayStartDate = storedDate;
			dayEndDate = countersStore.getDate("dayEndDateMs");
			// Week and month each fall back to a fresh period on their own when their start date
			// is missing, while the stored day period is kept.
			if ((storedDate = countersStore.getDate("weekStartDateMs")) != null) {
				weekStartDate = storedDate;
				weekEndDate = countersStore.getDate("weekEndDateMs");
			} else {
				resetWeekPeriod();
			}

			if ((storedDate = countersStore.getDate("monthStartDateMs")) != null) {
				monthStartDate = storedDate;
				monthEndDate = countersStore.getDate("monthEndDateMs");
			} else {
				resetMonthPeriod();
			}

		}

		// Created only after the period fields are set, since the instance is handed this service
		// as its calendar source.
		netCounters = NetworkMonitor.createInstance(context, this, settings);

		// Get reference to advanced report usage provider.
		this.reportEnabled = AppUsageUpdater.isAvailable(context);
		// usageRecorder stays null when the report is unavailable; every later use in this class
		// is guarded by reportEnabled.
		if (reportEnabled) {
			usageRecorder = StdAppUsageUpdater.getOrCreate(context);
		}

		// Starting from UNDETERMINED makes the first computed status count as a change, which
		// resets the notification throttle and allows a ticker for WARNING or CRITICAL.
		previousStatus = UsageStatus.UNDETERMINED;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Right after installation all counters start from zero.
		if (!SettingsManager.isNotJustInstalled())
			netCounters.resetAllCounters();

		// One receiver handles the app's own actions plus the platform connectivity broadcast;
		// each action is dispatched by name in ActionReceiver.onReceive.
		this.actionReceiver = new ActionReceiver();
		IntentFilter intentFilter;
		intentFilter = new IntentFilter();
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_DATABASE_RESTORED");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_DISABLE_NETWORK");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_ENABLE_NETWORK");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_MIDNIGHT_REACHED");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_REFRESH_NOW");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_PLAN_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_DAY_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_WEEK_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_MONTH_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_WIFI_PLAN_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_WIFI_DAY_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_WIFI_WEEK_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_WIFI_MONTH_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_PLAN_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_DAY_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_WEEK_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_MONTH_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_RESET_ALL_CTRS");
		intentFilter.addAction("net.cyronor.android.g3watchdog.ACTION_AUTO_BACKUP");
		// Connectivity changes drive onConnectionChanged, which records traffic at each mobile
		// connect or disconnect.
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Only senders holding the app's signature permission (the app itself, the system) reach it.
		registerReceiver(actionReceiver, intentFilter,
				"net.cyronor.android.g3watchdog.permission.INTERNAL_BROADCAST", null);

		// The loop treats IDLE as normal cycling, so nothing forces a broadcast until a refresh
		// request, a connection event or a plan change arrives.
		monitorMode = MonitorMode.IDLE;

		// register a call to onMidnightReached at the next midnight.
		scheduleMidnightAlarm();

		// Set the initial connection state.
		this.connectionState = ConnectionState.UNDETERMINED;
		// transition=true forces a roaming broadcast and a CONNECTION or DISCONNECTION traffic
		// update for the current state; broadcast=true also starts the monitor thread or wakes it.
		onConnectionChanged(true, true);
	}

	/**
	 * Entry point for services started with <code>startService</code>, pre API
	 * level 5.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "onStart called");
		// Older platforms call onStart instead of onStartCommand; both lead to the same handling.
		handleStart(intent);
	}

	/**
	 * Entry point for services started with <code>startService</code>, from API
	 * level 5.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "onStartCommand called");
		handleStart(intent);
		// START_STICKY lets the system recreate the service after it is killed, and that restart
		// arrives with a null intent, which handleStart treats as its own case.
		return START_STICKY;
	}

	/**
	 * Common implementation of {@link #onStart(Intent, int)} and
	 * {@link #onStartCommand(Intent, int, int)}.
	 */
	private void handleStart(Intent intent) {
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("handleStart called (intent=%s)", intent));

		// Both checks run on every start but do their work once per process because of the cached
		// statics.
		checkAndroidVersionUpdate(context);

		checkDeviceModelUpdate(context);

		if (intent != null) {
			// App upgrade steps run only for starts flagged as following an app update.
			if (intent.getBooleanExtra("autoStartedAfterUpdate", false))
				checkVersionUpgrade(context);
			// Boot and external-apps-available starts request one non-fast refresh; if no thread
			// is alive this starts a single-iteration thread.
			if (intent.getBooleanExtra("autoStartedFromBoot", false)) {
				requestRefresh(false);
			} else if (intent.getBooleanExtra("autoStartedOnExtAppsAvail", false)) {
				requestRefresh(false);
			}

			if (intent.getBooleanExtra("startSettingsActivity", false)) {
				// Started from a service context, so FLAG_ACTIVITY_NEW_TASK is needed to launch
				// the settings screen; the extra marks it as the initial setup.
				Intent settingsActivity = new Intent(getApplicationContext(), SettingsActivity.class);
				settingsActivity.putExtra("3gdog.initialSetup", true);
				startActivity(settingsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else if (intent.getBooleanExtra("checkConnectivity", false)) {
				onConnectionChanged(true, true);
			}
		}
		else {
			// A null intent means a sticky restart: connection state is re-evaluated and a refresh
			// requested so the counters catch up with traffic missed while the service was down.
			onConnectionChanged(true, true);
			requestRefresh(false);
		}

		// The upload is scheduled at each start when analytics is active.
		if (netCounters.analyticsManager != null)
			netCounters.analyticsManager.scheduleUpload();

	}

	/**
	 * Check if an Android version update has taken place since the Android
	 * version was last saved to the preferences, and execute update operations
	 * if necessary. The result is cached in static memory.
	 * 
	 * @param context
	 *            the Activity or Service Context
	 * 
	 * @return true if an Android update has been done, else false
	 */
	public static boolean checkAndroidVersionUpdate(Context context) {
		// Only the first call per process compares versions; later calls return the cached
		// Boolean, even though the new code has been stored by then.
		if (androidVersionChanged == null) {
			int androidVersionCode = (int) TechParams.getLong(context, "androidVersionCode");
			// Compares the running SDK level with the one stored under androidVersionCode during
			// an earlier run.
			androidVersionChanged = (SdkFlags.sdkInt != androidVersionCode);
			if (androidVersionChanged) {
				UpdateMgr updateMgr = new UpdateMgr(context);
				// From Lollipop on, the counting interface refresh happens only if
				// updateOldCountingInterface reports true; the alternate statistics source is
				// reselected for any version change.
				if (SdkFlags.sdkInt >= Build.VERSION_CODES.LOLLIPOP && updateMgr.settings.updateOldCountingInterface())
					UpdateMgr.refreshNetMonitor();
				updateMgr.selectAltStatsSource();
				// Storing the new level makes the next process see no change for this same system
				// version.
				TechParams.putLong(context, "androidVersionCode", SdkFlags.sdkInt);
			}
		}
		return androidVersionChanged;
	}

	/**
	 * Check if the device model has changed since it was last saved to the
	 * preferences, and execute update operations if necessary. The result is
	 * cached in static memory.
	 * 
	 * @param context
	 *            the Activity or Service context
	 * 
	 * @return true if a device update has been done, else false
	 */
	public static boolean checkDeviceModelUpdate(Context context) {
		if (deviceModelChanged == null) {
			String currentDeviceModel = Build.MODEL;
			// Build.MODEL is the receiver of equals, so a stored value of null simply counts as a
			// changed model.
			deviceModelChanged = !currentDeviceModel.equals(TechParams.getString(context, "deviceModel"));

			if (deviceModelChanged) {
				// Only the alternate statistics source is reselected for a new model, and the
				// model is stored so the change is handled once.
				new UpdateMgr(context).selectAltStatsSource();
				TechParams.putString(context, "deviceModel", currentDeviceModel);
			}

		}
		return deviceModelChanged;
	}

	/**
	 * Check if an App version upgrade has taken place since the version was
	 * last saved to the preferences, and execute the version-specific upgrade
	 * steps. The result is cached in static memory.
	 * 
	 * @param context
	 *            the Activity or Service Context
	 * 
	 * @return true if an upgrade has been done, else false
	 */
	public static boolean checkVersionUpgrade(Context context) {
		// Upgrade steps run at most once per process; versionUpgradeDone caches whether they ran.
		if (versionUpgradeDone == null) {
			UpdateMgr updateMgr = new UpdateMgr(context);

			String newInstalledVersion = Util.getAppVersion();
			String oldInstalledVersion = SettingsManager.getLastInstalledVersion();
			// Without a recorded installed version, the release last shown in the what's-new
			// screen stands in as the previous version.
			if (oldInstalledVersion == null) {
				oldInstalledVersion = SettingsManager.getWhatsNewLastRelease();
			}

			boolean upgradeExpected;
			// Steps run only when the new version is strictly greater. An equal version, a
			// downgrade or no known previous version gives false, runs nothing and leaves the
			// stored version as it was.
			if (oldInstalledVersion != null
					&& Util.compareVersionsStrict(newInstalledVersion, oldInstalledVersion) > 0) {
				upgradeExpected = true;
			} else {
				upgradeExpected = false;
			}
			if (upgradeExpected) {
				// Execute upgrade steps added after the previously installed version.
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.34.0") < 0) {
					SdkFlags.currentDeviceProfile.upgradeTo0_34_0(updateMgr.deviceContext);
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.37.1") < 0) {
					SdkFlags.currentDeviceProfile.upgradeTo0_37_1(updateMgr.deviceContext);
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.38.0") < 0) {
					SdkFlags.currentDeviceProfile.upgradeTo0_38_0(updateMgr.deviceContext);
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.38.1") < 0) {
					SdkFlags.currentDeviceProfile.upgradeTo0_38_1(updateMgr.deviceContext);
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.38.2") < 0) {
					SdkFlags.currentDeviceProfile.upgradeTo0_38_2(updateMgr.deviceContext);
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.38.5") < 0) {
					SdkFlags.currentDeviceProfile.upgradeTo0_38_5(updateMgr.deviceContext);
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.38.8") < 0) {
					SdkFlags.currentDeviceProfile.upgradeTo0_38_8(updateMgr.deviceContext);
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.39.0") < 0) {
					// For old versions before 0.39.0 the last installed version is seeded from the
					// what's-new release; the final write after all steps then replaces it with
					// the new version.
					String lastVersion = SettingsManager.getWhatsNewLastRelease();
					if (lastVersion != null)
						SettingsManager.setLastInstalledVersion(lastVersion);
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.39.2") < 0) {
					// Mobile data enabled state is reapplied; a failure is reported through the
					// disabler notice only when auto-disabling is on with technology setting 3.
					Compat.Result result = Compat.reapplyMobileDataEnabled(updateMgr.context);
					if (result.code != Compat.Result.ResultCode.SUCCESS
							&& SettingsManager.isAutoDisableMobileNetwork()
							&& SettingsManager.getAutoDisableTechnology() == 3) {
						G3WNetworkDisabler.notifyUnavailable(updateMgr.context,
								updateMgr.settings, result);
					}
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.41.2") < 0) {
					AnalyticsCollector.migrateLegacyFiles(updateMgr.context);
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.41.9") < 0
						&& updateMgr.settings.updateOldCountingInterface()) {
					UpdateMgr.refreshNetMonitor();
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.41.11") < 0) {
					InterfaceTracker tracker = InterfaceTracker.getInstance();
					// The tracked interface is re-enabled only when it is wlan0.
					if ("wlan0".equals(tracker.getInterface(updateMgr.context))) {
						tracker.setInterfaceEnabled(updateMgr.context, true);
					}
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.42.0") < 0) {
					// Steps for 0.42.0 set the two UBA display flags and nothing else.
					SettingsManager.setUbaIntroduce(true);
					SettingsManager.setMslUbaVisible(false);
				}
				if (Util.compareVersionsIgnoringSuffix(oldInstalledVersion, "0.42.1") < 0) {
					updateMgr.selectAltStatsSource();
				}

				if (Log.isLoggable("3gw.updateMgr", Log.INFO))
					Log.i("3gw.updateMgr",
							String.format("3GWP updated from version %s to version %s",
									oldInstalledVersion, newInstalledVersion));

				// Recording the new version makes a later process see no upgrade, and the change
				// log is flagged to be shown.
				SettingsManager.setLastInstalledVersion(newInstalledVersion);
				SettingsManager.setShowChangeLog(true);
			}
			// Cached whether or not steps ran, so later calls in this process return the same
			// answer without comparing again.
			versionUpgradeDone = upgradeExpected;
		}

		return versionUpgradeDone;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind receives the same LocalBinder instance.
		return binder;
	}

	@Override
	public void onDestroy() {
		if (Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG, "onDestroy called");
		try {
			// Update and save the counters before exiting.
			this.netCounters.updateTraffic(NetEventType.SHUTDOWN, connectionState, connectionState);
			// Today's analytics data is saved only when both the manager and its collector exist.
			if (netCounters.analyticsManager != null && netCounters.analyticsManager.collector != null)
				netCounters.analyticsManager.collector.saveTodayData();
		}
		catch (Exception e) {
			// Avoid raising any exception on shutdown.
			Log.w(TAG, String.format("onDestroy: final update failed: %s", e));
		}
		try {
			// Waits up to 2000 ms for the monitor thread and notifies the status listener; the
			// receiver and the content observer are removed afterwards in the same try block.
			stopMonitorThreadWait(2000L);
			unregisterReceiver(actionReceiver);
			// The content observer is unregistered only when the watcher holds one.
			if (disablingObserver.observer != null)
				disablingObserver.resolver.unregisterContentObserver(disablingObserver.observer);
		}
		catch (Exception e) {
			// Avoid raising any exception on shutdown.
		}

		// The base class is called last, after counters are saved and the thread and receivers are
		// released.
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		try {
			// Only logs available memory; no cache or counter is released here, and any failure in
			// the query is swallowed.
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getSystemService(
					Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			Log.w(TAG, String.format("onLowMemory called: available memory=%d", mi.availMem));
		}
		catch (Exception e) {
			// Ignored.
		}

		super.onLowMemory();
	}

	private NetworkDisabler getDisablingState() {
		// When no disabler is active, the auto-disable setting is cleared and null is returned, so
		// callers skip the quota callbacks.
		NetworkDisabler disabler = disablerRegistry.getActiveDisabler();
		if(disabler == null) {
			SettingsManager.clearAutoDisableMobileNetwork();
		}
		return disabler;
	}

	private void scheduleMidnightAlarm() {
		// Next midnight is today's start plus one day. Request code 0, flags 0 and the same action
		// make every call yield the same PendingIntent, so a new alarm replaces the previous one,
		// and the receiver reschedules after each firing.
		Calendar calendar = Util.getTodayStart();
		calendar.add(Calendar.DATE, 1);
		Intent intent = new Intent("net.cyronor.android.g3watchdog.ACTION_MIDNIGHT_REACHED");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0 /* no request code */, intent, 0);
		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// An exact alarm is requested through Compat, so midnight processing is not shifted by
		// batching where the platform allows exact alarms.
		Compat.scheduleExactAlarm(alarmMgr, calendar.getTimeInMillis(), pendingIntent);

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "Set Midnight alarm.");
	}

	// ========================
	// Monitor Thread Methods
	// ========================

	/**
	 * Requests an update by the monitor thread, interrupting its sleep or
	 * starting it if not running.
	 */
	private void requestRefresh(boolean fastRefresh) {
		// The mode is written before the interrupt so the woken thread reads it; FORCED means a
		// fast refresh and REQUESTED an ordinary forced update.
		monitorMode = fastRefresh ? MonitorMode.FORCED : MonitorMode.REQUESTED;

		// If the thread is running, an interrupt ends its sleep at once, or makes the next sleep
		// throw immediately when it is mid-iteration; otherwise a single-iteration thread is
		// started.
		if(isMonitorAlive()) {
			// Request an update by interrupting thread sleep.
			monitorThread.interrupt();
		} else {
			startMonitorThread(true, true);
		}
	}

	private boolean isMonitorAlive() {
		// A thread that has ended counts as not alive even while the field still refers to it.
		return monitorThread != null && monitorThread.isAlive();
	}

	/**
	 * Starts the monitor thread if it is not already running.
	 * 
	 * @param singleIteration
	 *            true if a single iteration is requested
	 * @param signalUpdate
	 *            true if the status listener must be notified
	 * @return true if a new thread was started
	 */
	private synchronized boolean startMonitorThread(boolean singleIteration, boolean signalUpdate) {
		// Synchronized on the service, like the stop and connection methods, so two callers cannot
		// both create a thread.
		boolean changed = false;
		if(!isMonitorAlive()) {
			monitorThread = new Thread(this);
			monitorThread.setName("3GW Net Monitor thread");
			// Both flags are written before start, so the new thread reads this request's values
			// and not those left by a previous thread.
			singleIterationRequested = singleIteration;
			stopRequested = false;
			monitorThread.start();
			changed = true;
		}
		// The listener is told to start even when a thread was already running and no new one was
		// created.
		if (signalUpdate) {
			if (statusListener != null) {
				statusListener.start();
			}
		}
		return changed;
	}

	/**
	 * Requests the monitor thread to stop and waits for it.
	 * 
	 * @param requestMaxMillis
	 *            maximum duration to wait for the thread to stop (0 or less
	 *            not to wait)
	 * @param signalUpdate
	 *            true if the status listener must be notified
	 * @return true if a running thread was stopped, otherwise false
	 */
	private synchronized boolean stopMonitorThread(long requestMaxMillis, boolean signalUpdate) {
		// Returns true only when a live thread actually ended within the wait.
		boolean changed = false;
		if (isMonitorAlive()) {
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "Request thread to STOP...");
			// stopRequested is set before the interrupt so that the sleep's InterruptedException
			// path sees it and leaves the loop.
			stopRequested = true;
			// The thread clears monitorThread as it ends.
			Thread thread = monitorThread;
			thread.interrupt();
			// With 0 or less there is no join; the thread normally still runs, so the method
			// returns false, leaves monitorThread set and skips the listener, and the thread
			// clears the field itself when it ends.
			if (requestMaxMillis > 0) {
				try {
					thread.join(requestMaxMillis);
				} catch (InterruptedException ignored) {
				}
			}
			// A thread still alive after the wait keeps its reference and the listener is not
			// notified, so a later start sees it alive and creates nothing.
			if (thread.isAlive()) {
				Log.w(TAG,
						String.format("stopMonitorThread: monitor thread still alive after %d ms",
								requestMaxMillis));
				return changed;
			} else {
				monitorThread = null;
				changed = true;
			}
		}
		else {
			// The reference to a thread that already ended is dropped.
			monitorThread = null;
		}
		if (signalUpdate) {
			if (statusListener != null) {
				statusListener.stop();
			}
		}
		return changed;
	}

	private synchronized boolean stopMonitorThreadWait(long requestMaxMillis) {
		// Variant that always notifies the status listener.
		return stopMonitorThread(requestMaxMillis, true);
	}

	final synchronized void restartMonitorThread() {
		// Waits up to 2000 ms without notifying the listener, then starts a multi-iteration
		// thread. If the old thread did not stop, startMonitorThread finds it alive and nothing is
		// started, so the warning is logged only when a new thread actually runs.
		stopMonitorThread(2000L, false);
		if (startMonitorThread(false, false))
			Log.w(TAG, "Service monitor thread forced to restart.");
	}

	/**
	 * Core of the service monitoring operations, executed into its own thread.
	 */
	@Override
	public void run() {
		// Any Throwable ends the thread after an error log, so one failing iteration stops
		// monitoring until something starts the thread again.
		try {
			if (Log.isLoggable(TAG, Log.INFO))
				Log.i(TAG, String.format(
						"Monitor thread started, pid=%d, tid=%d",
						android.os.Process.myPid(),
						android.os.Process.myTid()));

			// The poll interval is read once at thread start and reread only after a sleep
			// interrupted while planChanged is set.
			sleepMs = SettingsActivity.getPollIntervalMillis(SettingsManager.getPollIntervalId());

			// Interrupt the sleep when the screen is turned on and the last
			// update is older than the poll period.
			final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
				// Runs on the main thread: the sleep is cut short only when a mobile update time
				// is known and is at least one poll interval old. With sleepMs 60000 and the last
				// update 90 s ago, turning the screen on wakes the thread.
				@Override
				public final void onReceive(Context context, Intent intent) {
					long lastCheck = netCounters.mobileCounters.lastUpdateTime;
					if (lastCheck > 0L
							&& System.currentTimeMillis() - lastCheck >= sleepMs)
						monitorThread.interrupt();
				}
			};
			// Registered for this thread's lifetime only; the inner finally unregisters it however
			// the loop ends.
			registerReceiver(screenOnReceiver, new IntentFilter(
					"android.intent.action.SCREEN_ON"));
			try {

			// -1 differs from any real total, so the first iteration counts the totals as changed
			// and runs the full status update.
			long prevMobileTotal = -1L;
			long prevWifiTotal = -1L;
			// Zeroing both times makes a broadcast due and lifts the 15 s notification throttle on
			// the first pass.
			lastNotificationTime = 0L;
			lastBroadcastTime = 0L;
			String stopReason;
			while (true) {
				long mobileTotal;
				long wifiTotal;
				boolean endOfPeriod;
				// The lock covers the counter update, status computation and period rollover,
				// while the sleep happens outside it so receiver actions can run between
				// iterations.
				synchronized (monitorLock) {
					long now = System.currentTimeMillis();
					lastCheckTime = now;
					// When firstRun is set, the connection state is refreshed before reading
					// traffic, with no transition and no broadcast, so no thread is started from
					// inside the thread.
					if (firstRun) {
						onConnectionChanged(false, false);
					}

					// Plan totals come from the quota counters as received plus sent bytes. Wi-Fi
					// plan totals are computed alongside only so that a Wi-Fi change also triggers
					// the update.
					NetworkMonitor.TrafficUpdate traffic = netCounters.updateTraffic(NetEventType.REFRESH, connectionState, connectionState);
					long mobileRx = traffic.rxQuota;
					long mobileTx = traffic.txQuota;
					long startCountingDateMs = traffic.startCountingDateMs;
					mobileTotal = mobileRx + mobileTx;
					long wifiRx = traffic.wifiRxPlan;
					long wifiTx = traffic.wifiTxPlan;
					wifiTotal = wifiRx + wifiTx;

					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, String.format(
								"Mobile: Total=%d (Received=%d, Sent=%d)", mobileTotal,
								mobileRx, mobileTx));
						Log.d(TAG, String.format(
								"Wifi:   Total=%d (Received=%d, Sent=%d)", wifiTotal,
								wifiRx, wifiTx));
					}

					// A change in either the mobile or the Wi-Fi total counts.
					boolean totalsChanged = !(mobileTotal == prevMobileTotal && wifiTotal == prevWifiTotal);
					// 900000 ms is 15 minutes, so data is rebroadcast at least that often while
					// the loop keeps cycling, even with no traffic.
					boolean broadcastDue = now - lastBroadcastTime > 900000L;

					// The heavy status work runs only when a refresh was requested, the plan
					// changed, a total changed or a broadcast is due; otherwise the iteration only
					// checks period rollovers.
					if (monitorMode != MonitorMode.IDLE || planChanged || totalsChanged || broadcastDue) {
						NetworkDisabler disabler = getDisablingState();
						if (disabler != null) {
							// The disabler sees a plan change and a quota change as separate
							// events, and both can fire in one iteration.
							if (planChanged) {
								disabler.onSettingsChanged(mobileTotal);
							}
							if (totalsChanged) {
								disabler.onQuotaUsageChanged(mobileTotal);
							}
						}

						// Percent used is a double division: 750 MB of a 1000 MB quota gives 75.0.
						// A zero quota gives Infinity or NaN instead of an exception.
						long maxVolumeBytes = SettingsManager.getQuota();

						// Determine inputs for status display.
						double usedPercent = (double) mobileTotal / maxVolumeBytes * 100.0;
						CharSequence periodEndFmt = null;
						// Period end text: a one-day plan shows the midnight string, a one-week
						// plan shows the weekday name from the EEEE pattern, and others show a
						// medium date. An unknown type leaves the text null.
						int periodType = SettingsManager.getQuotaPeriodType();
						int periodValue = SettingsManager.getQuotaPeriodValue();
						switch (periodType) {
						case 0: // days
							if (periodValue <= 1) {
								periodEndFmt = getString(R.string.nmsmidnight);
								break;
							}
							periodEndFmt = Util.formatMediumDate(planEndDate);
							break;
						case 1: // weeks
							if (periodValue <= 1) {
								periodEndFmt = DateFormat.format("EEEE", planEndDate);
								break;
							}
							periodEndFmt = Util.formatMediumDate(planEndDate);
							break;
						case 2: // months
							periodEndFmt = Util.formatMediumDate(planEndDate);
							break;
						default:
							break;
						}
						String usageFmt = getString(R.string.nmsUsageInfo,
								Util.humanizeSize(mobileTotal),
								Util.humanizeSize(maxVolumeBytes),
								periodEndFmt);
						int iconId;
						String tickerText;
						int statusColor;
						String statusText;
						// Status is OK below warningThreshold, WARNING below the quota and
						// CRITICAL from the quota on. With a 1000 MB quota and an 80% level, 850
						// MB is WARNING. A ticker is set only for WARNING or CRITICAL, and only
						// when the status differs from the previous iteration.
						if (mobileTotal < warningThreshold) {
							status = UsageStatus.OK;
							iconId = R.drawable.ok_colored_gauge;
							statusColor = colorOk;
							statusText = getString(R.string.nmsOK, usageFmt);
							tickerText = null;
						} else if (mobileTotal < maxVolumeBytes) {
							status = UsageStatus.WARNING;
							statusColor = colorWarning;
							statusText = getString(R.string.nmsWarning, usageFmt);
							tickerText = status != previousStatus ? statusText : null;
							iconId = R.drawable.warn_colored_gauge;
						} else {
							status = UsageStatus.CRITICAL;
							statusColor = colorCritical;
							statusText = getString(R.string.nmsCritical, usageFmt);
							tickerText = status != previousStatus ? statusText : null;
							iconId = R.drawable.critical_colored_gauge;
						}
						// A status change zeroes lastNotificationTime, so the notification is
						// reposted in this iteration whatever the 15 s throttle says.
						boolean statusChanged = status != previousStatus;
						if (statusChanged) {
							if (Log.isLoggable(TAG, Log.INFO))
								Log.i(TAG, String.format(
										"Usage status changed: %s -> %s ",
										previousStatus, status));

							lastNotificationTime = 0L;
						}

						// Extrapolation of the usage at the end of the plan period
						// (only once at least one day has been counted).
						long elapsedMs = Calendar.getInstance().getTimeInMillis() - startCountingDateMs;
						// 8.64E07 ms is one day. Before a full day of counting the projection is
						// -1 (undetermined). Otherwise it scales linearly: 300 MB over 10 days,
						// with 30 days from counting start to plan end, projects 900 MB.
						long projectedBytes;
						if (elapsedMs / 8.64E07 < 1.0) {
							projectedBytes = -1L;
						} else {
							projectedBytes = (long) ((double) (planEndDate.getTimeInMillis() - startCountingDateMs)
									* mobileTotal / elapsedMs);
						}
						// The projection is ranked with the same thresholds as the current usage,
						// with -1 mapped to UNDETERMINED.
						UsageStatus projectedStatus = projectedBytes < 0L ? UsageStatus.UNDETERMINED
								: projectedBytes < warningThreshold ? UsageStatus.OK
										: projectedBytes < maxVolumeBytes ? UsageStatus.WARNING
												: UsageStatus.CRITICAL;
						// -1.0 signals no projection to receivers; otherwise it is a percentage of
						// the quota like usedPercent.
						double projectedPercent = projectedBytes == -1L ? -1.0
								: (double) projectedBytes / maxVolumeBytes * 100.0;
						String usedFmt = Util.humanizeSize(mobileTotal);
						String quotaFmt = Util.humanizeSize(maxVolumeBytes);
						String endDateFmt = Util.formatLongDate(planEndDate);
						Spanned detailedStatus;
						// Detailed text follows the plan type, with a shorter form for a period
						// value of 1. The weekly form names the plan end weekday through
						// weekdayNames, indexed by DAY_OF_WEEK - 1.
						switch (periodType) {
						case 0:
							detailedStatus = periodValue == 1
									? Util.formatHtml(this, R.string.detailedStatusDaily1,
											usedPercent, usedFmt, quotaFmt)
									: Util.formatHtml(this, R.string.detailedStatusDaily2,
											usedPercent, usedFmt, quotaFmt, periodValue, endDateFmt);
							break;
						case 1: {
							String weekdayName = weekdayNames[planEndDate.get(Calendar.DAY_OF_WEEK) - 1];
							detailedStatus = periodValue == 1
									? Util.formatHtml(this, R.string.detailedStatusWeekly1,
											usedPercent, usedFmt, quotaFmt, weekdayName)
									: Util.formatHtml(this, R.string.detailedStatusWeekly2,
											usedPercent, usedFmt, quotaFmt, periodValue, endDateFmt);
							break;
						}
						case 2:
							detailedStatus = periodValue == 1
									? Util.formatHtml(this, R.string.detailedStatusMonthly1,
											usedPercent, usedFmt, quotaFmt, endDateFmt)
									: Util.formatHtml(this, R.string.detailedStatusMonthly2,
											usedPercent, usedFmt, quotaFmt, periodValue, endDateFmt);
							break;
						default:
							detailedStatus = null;
							break;
						}

						// Listeners receive raw counter arrays, statuses as enum ordinals, colors,
						// projections and plan bounds, so the enum order is part of what they
						// decode.
						Intent intent = new Intent(
								"net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED");
						intent.putExtra("3gdog.lastDataChangeTime", now)
								.putExtra("3gdog.mobileCtrs", netCounters.mobileCounters.getValues())
								.putExtra("3gdog.percentUsed", usedPercent)
								.putExtra("3gdog.status", status.ordinal());
						int statusLabelId;
						// Maps the status to a localized label; UNDETERMINED falls to the default
						// branch.
						switch (status) {
						case OK:
							statusLabelId = R.string.statusOk;
							break;
						case WARNING:
							statusLabelId = R.string.statusWarning;
							break;
						case CRITICAL:
							statusLabelId = R.string.statusCritical;
							break;
						default:
							statusLabelId = R.string.statusUndetermined;
							break;
						}
						intent.putExtra("3gdog.statusLabel", getString(statusLabelId))
								.putExtra("3gdog.detailedStatus", detailedStatus)
								.putExtra("3gdog.statusColor", statusColor)
								.putExtra("3gdog.projectedPercentUsed", projectedPercent)
								.putExtra("3gdog.projectedBytesUsed", projectedBytes)
								.putExtra("3gdog.projectedStatus", projectedStatus.ordinal())
								.putExtra("3gdog.planPeriodType", SettingsManager.getQuotaPeriodType())
								.putExtra("3gdog.planPeriodValue", SettingsManager.getQuotaPeriodValue())
								.putExtra("3gdog.planStartDateMs", planStartDate.getTimeInMillis())
								.putExtra("3gdog.planEndDateMs", planEndDate.getTimeInMillis());
						long planStartMs = planStartDate.getTimeInMillis();
						long planEndMs = planEndDate.getTimeInMillis();
						// Share of plan time elapsed: 15 days into a 30-day plan gives about 50.0.
						intent.putExtra("3gdog.planTimePercent",
								(double) (System.currentTimeMillis() - planStartMs) / (planEndMs - planStartMs)
										* 100.0)
								.putExtra("3gdog.wifiCtrs", netCounters.wifiCounters.getValues())
								.putExtra("3gdog.roamingCtrs", netCounters.roamingCounters.getValues());

						sendBroadcast(intent);
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.d(TAG, "Broadcast net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED");

						// Updated only when a broadcast was sent, so broadcastDue measures time
						// since the last actual broadcast.
						lastBroadcastTime = now;

						// NOTIFICATION HANDLING.
						boolean foreground = SettingsManager.isForegroundService();
						// Icon visibility 1 always shows the icon, and 2 shows it only while
						// mobile data is connected; other values hide it.
						int iconVisibility = SettingsManager.getNotifIconVisibility();
						boolean mobileConnected = NetworkMonitor.isConnectedState(netCounters.getMobileNetworkState());
						// 1: icon always shown, 2: icon shown while mobile data is connected.
						boolean iconShown = iconVisibility == 1 || (iconVisibility == 2 && mobileConnected);
						// A notification is kept while the icon is shown or the service runs in
						// the foreground; otherwise a foreground notification is withdrawn or,
						// outside foreground mode, notification id 1 is cancelled.
						if (iconShown || foreground) {
							// Ordinary updates are throttled to one every 15000 ms, but REQUESTED
							// mode posts at once; FORCED fast refreshes stay throttled, so
							// refreshing every 5 s still updates the notification at most every 15
							// s.
							if (monitorMode == MonitorMode.REQUESTED || now - lastNotificationTime >= 15000L) {
								int flags;
								// Before Honeycomb single-top plus clear-top flags are used, later
								// clear-task. From Jelly Bean MR1 the tap opens
								// UsageReportActivity; below that the data-changed intent itself,
								// with its extras, becomes the activity intent.
								if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
									flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
								} else {
									flags = Intent.FLAG_ACTIVITY_CLEAR_TASK;
									if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
										intent = new Intent(this, UsageReportActivity.class);
									}
								}
								intent.setFlags(flags);
								// FLAG_UPDATE_CURRENT replaces the extras of an existing matching
								// PendingIntent, so a tap carries the latest values.
								PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
										PendingIntent.FLAG_UPDATE_CURRENT);
								boolean iconHidden = !iconShown;
								String notifContentTitle = getString(
										R.string.nmsContentTitle, usedPercent);
								Resources res = getResources();
								// From API 20 on the large icon is the grey app icon, while
								// earlier platforms show the colored status gauge.
								int largeIconId = sdkVersion >= Build.VERSION_CODES.KITKAT_WATCH ? R.drawable.app_icon_grey : iconId;
								NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
								// Ongoing, so the user cannot swipe the status notification away.
								builder.setOngoing(true);
								builder.setWhen(now)
										.setSmallIcon(iconId)
										.setColor(statusColor)
										.setLargeIcon(BitmapFactory.decodeResource(res, largeIconId))
										.setTicker(tickerText)
										.setContentTitle(notifContentTitle)
										.setContentText(statusText)
										.setContentIntent(contentIntent);
								// With the icon hidden but foreground mode on, the notification
								// stays yet is pushed down: minimum priority from Jelly Bean, an
								// extreme when value before Ice Cream Sandwich, and a 1-pixel
								// small icon.
								if (iconHidden) {
									// Keep the notification (foreground mode) but make its icon as
									// unobtrusive as possible.
									if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
										builder.setPriority(NotificationCompat.PRIORITY_MIN);
									} else if (sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										builder.setWhen(sdkVersion >= Build.VERSION_CODES.GINGERBREAD ? -Long.MAX_VALUE : Long.MAX_VALUE);
									}
									builder.setSmallIcon(R.drawable.notif_icon_1_px);
								}
								// From Lollipop the notification can be hidden entirely on a
								// secure lock screen.
								if (SdkFlags.sdkInt >= Build.VERSION_CODES.LOLLIPOP
										&& SettingsManager.isNotifHideOnSecureLockScreen()) {
									builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
								}
								Notification n = builder.build();
								// Vibration only on a change into WARNING or CRITICAL with the
								// setting on; the pattern starts at once and then alternates 100
								// ms on and off. The colored icon is restored in case it was
								// replaced by the 1-pixel one.
								if (statusChanged && status != UsageStatus.OK
										&& SettingsManager.isNotifShouldVibrate()) {
									n.icon = iconId;
									n.vibrate = new long[] { 0L, 100L, 100L, 100L, 100L, 100L, 100L, 100L, 100L, 100L };
								}
								try {
									// The first post in foreground mode promotes the service to
									// the foreground; later posts update notification id 1 through
									// the manager.
									if (foreground && !notificationShown) {
										Compat.startForegroundCompat(context, this, n);
										notificationShown = true;
									} else {
										notificationManager.notify(1, n);
									}
								}
								catch (Exception e) {
									if (Log.isLoggable(TAG, Log.WARN)) {
										Log.w(TAG, String.format("Couldn't post notification %s: %s", n, e));
									}
								}
								// Recorded even when posting threw, so a failing post is retried
								// only after the throttle period.
								lastNotificationTime = now;
							}
						} else if (notificationShown) {
							// Foreground mode was turned off and no icon is wanted, so the
							// foreground notification is withdrawn once.
							Compat.stopForegroundCompat(context, this);
							notificationShown = false;
						} else {
							notificationManager.cancel(1);
						}
					}

					// Per-iteration requests are cleared whether or not the full update ran, and
					// the status becomes the reference for the next change check.
					monitorMode = MonitorMode.IDLE;
					planChanged = false;
					previousStatus = status;

					// Start new counting periods when needed.
					Calendar nowCal = Calendar.getInstance();
					endOfPeriod = false;
					// after() is strictly later than the inclusive end: with the day ending at
					// 23:59:59.999, the first iteration at or after 00:00 resets the day counters,
					// the report's day period and the stored day bounds.
					if (nowCal.after(dayEndDate)) {
						netCounters.resetDayCounters();
						if (reportEnabled)
							usageRecorder.resetPeriod(Period.DAY);
						resetDayPeriod();
						endOfPeriod = true;
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "--> New Day counting started");
					}
					// Weekly rollover uses the bounds from resetWeekPeriod, so a new week starts
					// on the configured first day.
					if (nowCal.after(weekEndDate)) {
						netCounters.resetWeekCounters();
						if (reportEnabled)
							usageRecorder.resetPeriod(Period.WEEK);
						resetWeekPeriod();
						endOfPeriod = true;
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "--> New Week counting started");
					}
					// Monthly rollover follows the calendar month bounds from resetMonthPeriod,
					// not the plan's month start day.
					if (nowCal.after(monthEndDate)) {
						netCounters.resetMonthCounters(false);
						if (reportEnabled)
							usageRecorder.resetPeriod(Period.MONTH);
						resetMonthPeriod();
						endOfPeriod = true;
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "--> New Month counting started");
					}
					if (nowCal.after(planEndDate)) {
						netCounters.resetPlanCounters(false);
						if (reportEnabled)
							usageRecorder.resetPeriod(Period.PLAN);
						// Moving the old end 15 minutes forward and truncating to the day gives
						// the next plan start: an end of 31 Jan 23:59:59.999 becomes 1 Feb
						// 00:14:59.999, then 1 Feb 00:00. That start is saved to settings and
						// updatePlanPeriod recomputes the end.
						planEndDate.add(Calendar.MINUTE, 15);
						planEndDate = Util.startOfDay(planEndDate);
						SettingsManager.setQuotaCurrentStart(planEndDate);
						updatePlanPeriod();
						endOfPeriod = true;
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, String.format(
									"--> New Plan period started on %s",
									Util.formatLongDate(planStartDate)));
					}
					// Any rollover informs NetworkMonitor once and clears both day counter
					// adjustment flags.
					if (endOfPeriod) {
						netCounters.onPeriodChanged();
						TechParams.putBoolean(netCounters.context, "nsDoNotAdjustMobileDayCounter", false);
						TechParams.putBoolean(netCounters.context, "nsDoNotAdjustWifiDayCounter", false);
					}
				}
				// The single-iteration flag is consumed here, but the loop leaves this way only
				// when firstRun is false.
				if (singleIterationRequested) {
					singleIterationRequested = false;
					if (!firstRun) {
						stopReason = "threadSingleIteration true";
						break;
					}
				}
				// A stop request seen here is honored only when firstRun is false; a stop that
				// interrupts the sleep is handled in the catch block instead.
				if (stopRequested && !firstRun) {
					stopReason = "Stop requested";
					break;
				}
				// After a rollover the next iteration runs at once in REQUESTED mode, without
				// sleeping, so broadcasts and the notification show the new periods.
				if (endOfPeriod) {
					monitorMode = MonitorMode.REQUESTED;
					prevWifiTotal = wifiTotal;
					prevMobileTotal = mobileTotal;
					continue;
				}
				// The advertising id is refreshed once per sleep cycle, outside the lock.
				settings.refreshAdvertisingId();
				try {
					if (Log.isLoggable(TAG, Log.DEBUG))
						Log.d(TAG, String.format("will SLEEP %d ms", sleepMs));
					// The previous totals are updated only after the sleep, so a change is
					// measured against the last iteration's values.
					Thread.sleep(sleepMs);
					prevWifiTotal = wifiTotal;
					prevMobileTotal = mobileTotal;
					continue;
				} catch (InterruptedException e) {
					if (Log.isLoggable(TAG, Log.DEBUG))
						Log.d(TAG, "Monitor thread sleep interrupted");
					// planChanged is set by a settings change just before its interrupt, so the
					// poll interval is reread only then.
					if (planChanged) {
						sleepMs = SettingsActivity.getPollIntervalMillis(SettingsManager.getPollIntervalId());
					}
					// An interrupt without a stop request starts the next iteration at once; this
					// is how refresh requests take effect.
					if (!stopRequested) {
						prevWifiTotal = wifiTotal;
						prevMobileTotal = mobileTotal;
						continue;
					}
					stopReason = "Stop requested";
				}
				break;
			}
			// On a normal exit the thread clears its own reference, which lets
			// stopMonitorThread(0) callers see no thread later.
			monitorThread = null;
			if (Log.isLoggable(TAG, Log.INFO))
				Log.i(TAG, String.format("Thread stopped, reason: %s", stopReason));
			} finally {
				// Unregistered even when the loop throws, so the screen-on receiver does not
				// outlive its thread.
				unregisterReceiver(screenOnReceiver);
			}
		} catch(Throwable e) {
			Log.e(TAG, String.format(
					"Monitor thread: exception %s: %s",
					e.getClass().getSimpleName(), e.getMessage()));
		}
	}

	/**
	 * Update the warning threshold from the quota and warning level settings.
	 */
	private void updateWarningThreshold() {
		// Integer arithmetic, with the multiplication done first to keep precision: a
		// 1,000,000,000-byte quota at level 80 gives 800,000,000 bytes.
		warningThreshold = SettingsManager.getQuota() * SettingsManager.getWarnLevel() / 100L;
	}

	private void updatePlanPeriod() {
		// Both plan fields are replaced with new objects; the end is derived from the stored
		// current start with the plan type, value and month start day.
		planStartDate = SettingsManager.getQuotaCurrentStart();
		planEndDate = computePeriodEnd(planStartDate,
				SettingsManager.getQuotaPeriodType(),
				SettingsManager.getQuotaPeriodValue(),
				settings.getQuotaPeriodMonthStartDay());
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format(
					"planStartDate=%s planEndDate=%s",
					Util.formatIsoDate(planStartDate),
					Util.formatIsoDate(planEndDate)));
	}

	/**
	 * Get the end of period based on a start date (settings values are not
	 * checked for validity).
	 * 
	 * @param startDate
	 *            the starting period date (not altered)
	 * @param periodType
	 *            the period type (0: days, 1: weeks, 2: months)
	 * @param periodValue
	 *            the period value (relative to the period type)
	 * @param monthStartDay
	 *            the day of month that starts a month cycle
	 * @return a new Calendar instance that represents the end period
	 */
	public static Calendar computePeriodEnd(Calendar startDate,
			int periodType, int periodValue, int monthStartDay)
	{
		// Works on a clone so the caller's start date is not changed.
		Calendar endDate = (Calendar) startDate.clone();
		switch(periodType) {
		// Days add periodValue days and weeks add seven times that, so 2 weeks from the 3rd ends
		// just before the 17th.
		case 0:
			endDate.add(Calendar.DATE, periodValue);
			break;
		case 1:
			endDate.add(Calendar.DATE, periodValue * 7);
			break;
		case 2:
			// Adding months clamps to the month's last day, e.g. Jan 31 + 1 month = Feb 28 in a
			// common year. With start day 31, Feb 28 is not the 31st and not the 1st, so one day
			// is added to reach Mar 1, the day standing in for Feb 31.
			endDate.add(Calendar.MONTH, periodValue);
			int day = endDate.get(Calendar.DATE);
			if(day != monthStartDay) {
				if(day == 1) {
					// Month overflow: go back to the start day in the previous month.
					Calendar attempt = (Calendar) endDate.clone();
					do {
						attempt.add(Calendar.DATE, -1);
						day = attempt.get(Calendar.DATE);
						if(day == monthStartDay)
						{
							endDate = attempt;
						}
					}
					while(day > monthStartDay);
				} else {
					endDate.add(Calendar.DATE, 1);
				}
			}
			break;
		default:
			break;
		}
		// End date is the last millisecond included in the period.
		endDate.add(Calendar.MILLISECOND, -1);
		// The returned end is inclusive, one millisecond before the next period starts.
		return endDate;
	}

	private void resetDayPeriod() {
		// The day period runs from today at 00:00 to 23:59:59.999 and is stored with commit, which
		// writes synchronously before continuing.
		Calendar startDate = Util.getTodayStart();

		Calendar endDate = (Calendar) startDate.clone();
		endDate.add(Calendar.DATE, 1);
		endDate.add(Calendar.MILLISECOND, -1);

		dayStartDate = startDate;
		dayEndDate = endDate;

		SharedPreferences.Editor editor = countersStore.prefs.edit();
		editor.putLong("dayStartDateMs", startDate.getTimeInMillis());
		editor.putLong("dayEndDateMs", endDate.getTimeInMillis());
		editor.commit();

		if(Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format(
					"dayStartDate=%s dayEndDate=%s",
					Util.formatIsoDate(startDate),
					Util.formatIsoDate(endDate)));
	}

	private void resetWeekPeriod() {
		Calendar now = Calendar.getInstance();
		// Offset from today back to the first day of week, zero or negative. With Monday (2) as
		// first day, Thursday (5) gives -3; Sunday (1) gives +1, which becomes -6, the previous
		// Monday.
		int startOfWeek = Util.getFirstDayOfWeek() - now.get(Calendar.DAY_OF_WEEK);
		if(startOfWeek > 0) {
			startOfWeek -= 7;
		}
		Calendar startDate = Util.startOfDay(now);
		startDate.add(Calendar.DATE, startOfWeek);

		Calendar endDate = (Calendar) startDate.clone();
		// One week after the start minus one millisecond gives the inclusive week end.
		endDate.add(Calendar.WEEK_OF_YEAR, 1);
		endDate.add(Calendar.MILLISECOND, -1);

		weekStartDate = startDate;
		weekEndDate = endDate;

		SharedPreferences.Editor editor = countersStore.prefs.edit();
		editor.putLong("weekStartDateMs", startDate.getTimeInMillis());
		editor.putLong("weekEndDateMs", endDate.getTimeInMillis());
		editor.commit();

		if(Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format(
					"weekStartDate=%s weekEndDate=%s",
					Util.formatIsoDate(startDate),
					Util.formatIsoDate(endDate)));
	}

	private void resetMonthPeriod() {
		// The month period spans from Util.currentMonthStart() to one month later minus one
		// millisecond, independent of the plan's month start day.
		Calendar startDate = Util.currentMonthStart();

		Calendar endDate = (Calendar) startDate.clone();
		endDate.add(Calendar.MONTH, 1);
		endDate.add(Calendar.MILLISECOND, -1);

		monthStartDate = startDate;
		monthEndDate = endDate;

		SharedPreferences.Editor editor = countersStore.prefs.edit();
		editor.putLong("monthStartDateMs", startDate.getTimeInMillis());
		editor.putLong("monthEndDateMs", endDate.getTimeInMillis());
		editor.commit();

		if(Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format(
					"monthStartDate=%s monthEndDate=%s",
					Util.formatIsoDate(startDate),
					Util.formatIsoDate(endDate)));
	}

	/**
	 * Send a broadcast with the current mobile connection state.
	 * 
	 * @param connected true if mobile network is connected, false else
	 */
	private void broadcastMobileConnection(boolean connected) {
		// Sent on connect and disconnect transitions so other components can follow mobile data
		// state.
		Intent intent = new Intent("net.cyronor.android.g3watchdog.ACTION_MOBILE_CX_STATUS_CHANGED");
		intent.putExtra("3gdog.connected", connected);
		sendBroadcast(intent);
	}

	/**
	 * Synchronized on the service, the same monitor as thread start and stop, so connection
	 * handling and thread control do not interleave.
	 */
	public final synchronized void onConnectionChanged(boolean transition, boolean broadcast) {
		if (deviceProfile.needsReCheckMobileCountingMethod()) {
			NetworkMonitor.reinitialize();
		}
		ConnectionState newConnectionState = netCounters.getMobileNetworkState();
		// The latest mobile state is attached to crash reports.
		Crashlytics.setString("mobileConnectionState", newConnectionState.toString());

		boolean wasRoaming = NetworkMonitor.isRoamingState(connectionState);
		boolean isRoaming = NetworkMonitor.isRoamingState(newConnectionState);
		// Roaming status is broadcast on every forced transition and otherwise only when the
		// roaming flag flips.
		if (transition || isRoaming != wasRoaming) {
			// Notify other apps of roaming change.
			Intent intent = new Intent("net.cyronor.android.g3watchdog.ACTION_ROAMING_STATUS_CHANGED");
			intent.putExtra("3gdog.roamingNewStatus", isRoaming);
			sendBroadcast(intent);
		}

		boolean wasConnected = NetworkMonitor.isConnectedState(connectionState);
		if (NetworkMonitor.isConnectedState(newConnectionState))
		{
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, String.format("Mobile Network connected - %sroaming", (isRoaming ? "" : "not ")));
			// Traffic is recorded with both new and old states only on a real connect or a forced
			// transition, so repeated connected events do not add updates.
			if(!wasConnected || transition) {
				netCounters.updateTraffic(NetEventType.CONNECTION, newConnectionState, connectionState);
				if (broadcast) {
					monitorMode = MonitorMode.REQUESTED;
					// The new state is stored before the thread is started or interrupted, so the
					// next iteration already reads it.
					connectionState = newConnectionState;
					// false means a thread was already alive, so it is interrupted instead to run
					// an iteration now.
					if (!startMonitorThread(false, true)) {
						monitorThread.interrupt();
					}
				}
				broadcastMobileConnection(true);
			}
		} else {
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, String.format("Mobile Network not connected - %sroaming", (isRoaming ? "" : "not ")));
			// On disconnect, the refresh starts a single-iteration thread or wakes the running
			// one. While firstRun is set that thread now exists, so startMonitorThread returns
			// false and it is interrupted; otherwise a stop is requested without waiting.
			if(wasConnected || transition) {
				netCounters.updateTraffic(NetEventType.DISCONNECTION, newConnectionState, connectionState);
				if (broadcast) {
					requestRefresh(false);
					if (!firstRun)
						stopMonitorThreadWait(0L);
					else if (!startMonitorThread(false, true))
						monitorThread.interrupt();
				}
				// 2: icon shown only while mobile data is connected.
				if (SettingsManager.getNotifIconVisibility() == 2) {
					// With visibility 2 the icon belongs only to a connected mobile network, so it
					// is removed at disconnect.
					notificationManager.cancel(1);
				}
				broadcastMobileConnection(false);
			}
		}

		// Stored after the roaming and connection comparisons, which need the previous state.
		connectionState = newConnectionState;
	}

	// ========================================
	// Intent Receiver
	// ========================================

	/**
	 * The receiver for service actions and connectivity changes.
	 */
	private final class ActionReceiver extends BroadcastReceiver {

		/**
		 * The locale is reapplied for the first two broadcasts only.
		 */
		private int initCount = 0;

		public ActionReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Handlers run under monitorLock, so onReceive waits for a running iteration to finish
			// and counter changes never interleave with one.
			synchronized(NetMonitorService.getMonitorLock()) {
				if (initCount < 2) {
					Util.setAppLocale(context, settings.getLanguage());
					initCount++;
				}

				// Missing extras read as 0, so a SET action without values zeroes the counters
				// and, when the report is on, resets app usage for that period.
				long rxValue = intent.getLongExtra("rxValue", 0L);
				long txValue = intent.getLongExtra("txValue", 0L);
				String action = intent.getAction();
				Bundle bundle = intent.getExtras();
				// -1 means the first day of week did not change, and the week period is kept.
				int firstDayOfWeek = -1;
				if (action != null) {
					if (action.equals("net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED")) {
						// Zeroing the time lets the next iteration repost the notification with
						// the new settings whatever the throttle says.
						lastNotificationTime = 0L;

						NetworkMonitor netMonitor = NetMonitorService.this.netCounters;
						int newPeriod = SettingsManager.getAutoRefreshIntervalSecs();
						// A shorter auto-refresh interval discards the existing speed samples; a
						// longer one keeps them.
						if(newPeriod < netMonitor.periodSetting) {
							for(SpeedSamples rt : netMonitor.speedSamples) {
								rt.clear();
							}
						}
						netMonitor.periodSetting = newPeriod;

						int rttInterval = NetworkMonitor.toRttInterval(SettingsManager.getAutoRefreshIntervalSecs());
						// When the derived RTT interval changes, each sample set takes the new
						// period, and only a shorter period drops samples that have now expired.
						if (rttInterval != netMonitor.rttInterval) {
							for (SpeedSamples rt : netMonitor.speedSamples) {
								boolean shorter = rttInterval < rt.periodSeconds;
								rt.periodSeconds = rttInterval;
								if (shorter) {
									rt.removeExpired(System.currentTimeMillis());
								}
							}
							netMonitor.rttInterval = rttInterval;
						}

						// Optional flags from the settings change decide whether plan counters are
						// reset, the counting start is moved to the plan start, or the last mobile
						// counters are reloaded.
						if (bundle != null) {
							if (bundle.getBoolean("mustResetQuotaCounters", false))
								NetMonitorService.this.netCounters.resetPlanCounters(true);
							if (bundle.getBoolean("mustSetStartCountingDate", false))
								NetMonitorService.this.netCounters.startCountingDateMs =
										SettingsManager.getQuotaCurrentStart().getTimeInMillis();
							if (bundle.getBoolean("mustUpdateMobileRxLastTxLast", false)) {
								NetMonitorService.this.netCounters.reloadMobileLastCounters();
							}
							firstDayOfWeek = bundle.getInt("firstDayOfWeekChanged", -1);
						}
						// Recomputes the plan and threshold and wakes the thread whether or not
						// the first day of week changed.
						applyFirstDayOfWeek(firstDayOfWeek);

					}
					else if (action.equals("net.cyronor.android.g3watchdog.ACTION_DATABASE_RESTORED")) {
						// After a restore the week period follows the stored first day of week,
						// the day and month periods are rebuilt, and every history is reloaded
						// from the restored data.
						applyFirstDayOfWeek(settings.getFirstDayOfWeek());
						resetDayPeriod();
						resetMonthPeriod();

						NetworkMonitor netMonitor = NetMonitorService.this.netCounters;
						netMonitor.dayHistory.reload();
						netMonitor.weekHistory.reload();
						netMonitor.monthHistory.reload();
						netMonitor.planHistory.reload();
					}
					else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
						NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.i(TAG, String.format("Received CONNECTIVITY_ACTION: %s network %s (type %d)",
									(networkInfo.isConnected() ? "Connected to" : "Disconnected from"),
									networkInfo.getTypeName(), networkInfo.getType()));

						// Handled as a forced transition, so roaming and connection broadcasts are
						// resent and traffic is recorded even without a mobile state change.
						onConnectionChanged(true, true);
					}
					else if (action.equals("net.cyronor.android.g3watchdog.ACTION_DISABLE_NETWORK")) {
						// Disabling is done only if the feature is supported on current device.
						if (disabler.isAvailable()) {
							disabler.notifyDisabled(
									getString(R.string.mobileManuallyDisabled),
									false, false);
							disablingObserver.waitForState(false);
						}
					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_ENABLE_NETWORK")) {
						// Manual enabling mirrors the disable case, passing true to the watcher.
						if (disabler.isAvailable()) {
							disabler.notifyEnabled(
									getString(R.string.mobileManuallyEnabled),
									false);
							disablingObserver.waitForState(true);
						}
					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_MIDNIGHT_REACHED")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Midnight alarm went off.");

						// Stay awake at least 15 seconds to update the counters.
						PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
						// The timed partial wake lock keeps the CPU running for 15 s and releases
						// itself, so the update and refresh can finish while the screen is off.
						powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "3gw.Service").acquire(15000L);

						// Traffic up to midnight is recorded before the refresh, whose iteration
						// then rolls the day over; the alarm is rescheduled for the following
						// midnight.
						netCounters.updateTraffic(NetEventType.MIDNIGHT, connectionState, connectionState);

						requestAutoRefresh(NetMonitorService.this, false);
						scheduleMidnightAlarm();
					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_REFRESH_NOW")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Refresh Now requested.");

						// isAutoRefreshing selects a fast FORCED refresh, which is still subject
						// to the notification throttle.
						requestAutoRefresh(NetMonitorService.this,
								intent.getBooleanExtra("isAutoRefreshing", false));

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_AUTO_BACKUP")) {
						backupManager.autoBackup();

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_RESET_ALL_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Reset all usage counters requested.");

						// Update and store latest values before resetting them.
						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						// Plan counters restart from the current plan start; day, week and month
						// counters for all three network types are zeroed, along with each stored
						// history.
						netCounters.setMobilePlanCounters(0L, 0L, planStartDate.getTimeInMillis());
						netCounters.setMobileDayCounters(0L, 0L);
						netCounters.setMobileWeekCounters(0L, 0L);
						netCounters.setMobileMonthCounters(0L, 0L);
						netCounters.setWifiPlanCounters(0L, 0L);
						netCounters.setWifiDayCounters(0L, 0L);
						netCounters.setWifiWeekCounters(0L, 0L);
						netCounters.setWifiMonthCounters(0L, 0L);
						netCounters.setRoamingPlanCounters(0L, 0L);
						netCounters.setRoamingDayCounters(0L, 0L);
						netCounters.setRoamingWeekCounters(0L, 0L);
						netCounters.setRoamingMonthCounters(0L, 0L);

						netCounters.saveDayHistory(0L, 0L, 0L, 0L, 0L, 0L);
						netCounters.saveWeekHistory(0L, 0L, 0L, 0L, 0L, 0L);
						netCounters.saveMonthHistory(0L, 0L, 0L, 0L, 0L, 0L);
						netCounters.savePlanHistory(0L, 0L, 0L, 0L, 0L, 0L);

						// App usage for every period and network type is reset as well when the
						// report is available.
						if (reportEnabled) {
							usageRecorder.resetUsage(Period.PLAN, NetworkType.LOCAL);
							usageRecorder.resetUsage(Period.DAY, NetworkType.LOCAL);
							usageRecorder.resetUsage(Period.WEEK, NetworkType.LOCAL);
							usageRecorder.resetUsage(Period.MONTH, NetworkType.LOCAL);

							usageRecorder.resetUsage(Period.PLAN, NetworkType.WIFI);
							usageRecorder.resetUsage(Period.DAY, NetworkType.WIFI);
							usageRecorder.resetUsage(Period.WEEK, NetworkType.WIFI);
							usageRecorder.resetUsage(Period.MONTH, NetworkType.WIFI);

							usageRecorder.resetUsage(Period.PLAN, NetworkType.ROAMING);
							usageRecorder.resetUsage(Period.DAY, NetworkType.ROAMING);
							usageRecorder.resetUsage(Period.WEEK, NetworkType.ROAMING);
							usageRecorder.resetUsage(Period.MONTH, NetworkType.ROAMING);
						}

						// The active disabler learns that plan usage is now zero.
						NetworkDisabler disabler = getDisablingState();
						if (disabler != null) {
							disabler.onQuotaUsageChanged(0L);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_PLAN_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set Plan mobile counters requested.");

						// First account for the traffic since the last update.
						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						// Plan counters set this way count from the current plan start; zero
						// values also clear the plan's app usage.
						long countingStartMs = planStartDate.getTimeInMillis();
						netCounters.setMobilePlanCounters(rxValue, txValue, countingStartMs);

						if (reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.PLAN, NetworkType.LOCAL);
						}

						NetworkDisabler disabler = getDisablingState();
						if (disabler != null) {
							// Only the mobile plan handler informs the disabler, using the new
							// received plus sent total.
							disabler.onQuotaUsageChanged(rxValue + txValue);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_DAY_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set today's mobile counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						// Day counters change without a disabler call; zero values clear today's
						// app usage.
						netCounters.setMobileDayCounters(rxValue, txValue);

						if(reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.DAY, NetworkType.LOCAL);
						}
						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_WEEK_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set week's mobile counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						// Week counters change the same way as day counters, with no disabler
						// call.
						netCounters.setMobileWeekCounters(rxValue, txValue);

						if(reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.WEEK, NetworkType.LOCAL);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_MONTH_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set month's mobile counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						// Month counters change the same way, with no disabler call.
						netCounters.setMobileMonthCounters(rxValue, txValue);

						if(reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.MONTH, NetworkType.LOCAL);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_WIFI_PLAN_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set Plan Wifi counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						// Wi-Fi plan counters take no counting start date, unlike the mobile plan
						// counters.
						netCounters.setWifiPlanCounters(rxValue, txValue);

						if(reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.PLAN, NetworkType.WIFI);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_WIFI_DAY_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set today's Wifi counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						// Wi-Fi day handling mirrors the mobile case with the Wi-Fi report bucket.
						netCounters.setWifiDayCounters(rxValue, txValue);

						if(reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.DAY, NetworkType.WIFI);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_WIFI_WEEK_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set week's Wifi counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						netCounters.setWifiWeekCounters(rxValue, txValue);

						if(reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.WEEK, NetworkType.WIFI);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_WIFI_MONTH_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set month's Wifi counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						netCounters.setWifiMonthCounters(rxValue, txValue);

						if(reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.MONTH, NetworkType.WIFI);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_PLAN_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set Plan roaming counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						// Roaming plan counters take no counting start date either; zero values
						// clear roaming plan app usage.
						netCounters.setRoamingPlanCounters(rxValue, txValue);

						if(reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.PLAN, NetworkType.ROAMING);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_DAY_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set today's roaming counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						// Roaming day handling mirrors the mobile case with the roaming report
						// bucket.
						netCounters.setRoamingDayCounters(rxValue, txValue);

						if (reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.DAY, NetworkType.ROAMING);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_WEEK_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set week's roaming counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						netCounters.setRoamingWeekCounters(rxValue, txValue);

						if(reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.WEEK, NetworkType.ROAMING);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					} else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_MONTH_CTRS")) {
						if (Log.isLoggable(TAG, Log.INFO))
							Log.i(TAG, "Set month's roaming counters requested.");

						netCounters.updateTraffic(NetEventType.COUNTERS_SET, connectionState, connectionState);

						netCounters.setRoamingMonthCounters(rxValue, txValue);

						if(reportEnabled && rxValue == 0L && txValue == 0L) {
							usageRecorder.resetUsage(Period.MONTH, NetworkType.ROAMING);
						}

						requestAutoRefresh(NetMonitorService.this, false);

					}
				}
			}
		}

		/**
		 * Applies new plan settings and, if given, a new first day of week,
		 * then wakes up or starts the monitor thread.
		 */
		private void applyFirstDayOfWeek(int firstDayOfWeekChanged) {
			NetMonitorService serv = NetMonitorService.this;
			// The plan start is reloaded from settings so the recomputation below uses the latest
			// value.
			serv.planStartDate = SettingsManager.getQuotaCurrentStart();

			// A new first day of week is cached before resetWeekPeriod computes the new week
			// bounds.
			if(firstDayOfWeekChanged != -1) {
				Util.setFirstDayOfWeekCache(firstDayOfWeekChanged);
				resetWeekPeriod();
			}
			updatePlanPeriod();
			updateWarningThreshold();

			// planChanged is set before the wake-up so the next iteration informs the disabler and
			// rereads the poll interval, or a single-iteration thread is started when none is
			// alive.
			serv.planChanged = true;
			if (monitorThread != null && monitorThread.isAlive()) {
				monitorThread.interrupt();
			}
			else {
				startMonitorThread(true, true);
			}
		}
	}

	/**
	 * Broadcast as ordinals, so reordering these constants changes what listeners decode.
	 */
	public enum UsageStatus {
		UNDETERMINED,
		OK,
		WARNING,
		CRITICAL
	}

	/**
	 * Passed to NetworkMonitor.updateTraffic to tell why counters are read: a periodic refresh,
	 * connect, disconnect, manual counter set, midnight or shutdown.
	 */
	public enum NetEventType {
		REFRESH,
		CONNECTION,
		DISCONNECTION,
		SETTINGS_CHANGED,
		COUNTERS_SET,
		MIDNIGHT,
		SHUTDOWN
	}

	/**
	 * Classified by NetworkMonitor.isConnectedState and isRoamingState; the service starts from
	 * UNDETERMINED until the first check.
	 */
	public enum ConnectionState {
		UNDETERMINED,
		NOT_CONNECTED,
		CONNECTED_LOCAL,
		CONNECTED_ROAMING
	}
}
