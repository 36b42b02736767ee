/*
 * Keeps the app's settings in one SharedPreferences file named "SETTINGS", held in a static field
 * that the static getters and setters share. The constructor, reached only through getInstance,
 * loads that field the first time it runs, so any static accessor called before getInstance fails
 * with a NullPointerException. On first use it either writes a full set of defaults or upgrades
 * keys stored in older layouts. Static initialization also works out the device-specific default
 * for the old counting interface. Instance methods handle values that depend on the Context or are
 * cached lazily, including a once-a-day advertising ID refresh that is gated by a country list.
 */
package net.cyronor.android.g3watchdog.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.data.AnalyticsUtil;
import net.cyronor.android.g3watchdog.device.DeviceContext;
import net.cyronor.android.g3watchdog.device.DeviceManager;
import net.cyronor.android.g3watchdog.device.DeviceProfile;
import net.cyronor.android.g3watchdog.device.HtcOneM9Profile;
import net.cyronor.android.g3watchdog.device.SamsungGalaxyS5G900fDevice;
import net.cyronor.android.g3watchdog.device.SamsungGalaxyS6EdgeLteADevice;
import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.util.Util;

public final class SettingsManager {

	/**
	 * Application context set by the constructor; getLanguage and refreshAdvertisingId read it.
	 */
	public Context context;

	private static SettingsManager instance = null;
	// Storage for Settings
	private static SharedPreferences prefs = null;

	/**
	 * Factory that returns the one and only instance of {@link SettingsManager}. When the instance
	 * is not created yet, it is created with input params.
	 * @param context
	 * @return the singleton
	 */
	public static synchronized SettingsManager getInstance(Context context) {
		// The context argument is used only on the first call; later calls return the existing
		// instance and ignore it.
		if (instance == null)
			instance = new SettingsManager(context);
		return instance;
	}

	/**
	 * Get singleton if already allocated, otherwise throw.
	 */
	public static synchronized SettingsManager requireInstance() {
		// For callers that have no Context; it throws a LoggedException until getInstance has run
		// at least once.
		if (instance == null)
			throw new LoggedException("3gw.SettingsMgr", "Can't get SettingsMgr singleton: not created yet.");
		return instance;
	}

	/**
	 * Computed once when the class loads and never refreshed, so in a long-running process "today"
	 * can be an earlier day; todayMillis is derived from this same captured value.
	 */
	public final static Calendar today = Util.getTodayStart();
	public final static long todayMillis = today.getTimeInMillis();
	public final static int defaultFirstDayOfWeek = Util.getLocaleFirstDayOfWeek();
	/**
	 * Static initializers run in text order. getDefaultUseOldMobileCountingInterface() fills
	 * deviceProfile and deviceContext here, then their "= null" initializers below reset them, so
	 * the next getDefaultUseOldMobileCountingInterface() call looks them up
	 * again.
	 */
	public final static boolean defaultOldInterface = getDefaultUseOldMobileCountingInterface(); 
	/**
	 * Null default, so on a fresh install saveSettings removes the key and the getter falls back
	 * to null.
	 */
	public final static String defaultAltStatsSourceId = null;
	
	@SuppressLint("WorldReadableFiles")
	private SettingsManager(Context context1) {
		// Keeps the application context rather than the caller's, so the singleton holds no
		// shorter-lived Context.
		this.context = context1.getApplicationContext();

		// Because prefs is static and the constructor is private, this block runs at most once per
		// process, on the first getInstance call.
		if (prefs == null) {

			prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

			// If no settings stored yet, set them to defaults, else upgrade older settings
			long quota = prefs.getLong("quota", -1);
			// A missing "quota" key (the -1 sentinel) is the sign of a fresh install; any stored
			// quota sends control to the upgrade path instead.
			if (quota == -1) {
				if (Log.isLoggable("3gw.SettingsMgr", Log.DEBUG))
					Log.d("3gw.SettingsMgr", "Initialize Settings to defaults");
				// 1073741824 is 1024 × 1024 × 1024. With no stored period keys, saveSettings sees
				// a changed period and writes the type, value, today as the start and, since the
				// type is 2, today's day of month.
				saveSettings(1073741824L,// quota
					2,// quotaPeriodType
					1,// quotaPeriodValue
					today, // quotaCurrentStart
					75, // warnLevel
					1,// pollIntervalId
					1, // notifIconVisibility
					true, // notifShouldVibrate
					false, // autoDisableMobileNetwork
					0, // autoDisableTechnology
					99, // autoDisableQuotaThresholdPct
					true,// autoReenableMobileNetwork
					false,// apndroidKeepMmsEnabled
					true, // widgetShowQuotaPercentUsed
					true,// widgetShowQuotaDataUsed
					false,// widgetUseColoredText
					false, // widgetAlertWhenRoaming
					defaultOldInterface,
					null, // language
					defaultFirstDayOfWeek,
					true, // showTimeBar
					false, // foregroundService
					false, // countWimaxAsMobile
					false, // widgetShowTimeBar
					false, // useWhiteText
					2, // autoRefreshIntervalSecs
					1, // autoRefreshPowerOffMinutes
					false, // notifHideOnSecureLockScreen
					true, // mslGraphVisible
					true, // mslTextVisible
					true, // mslTableVisible
					true, // mslUbaVisible
					defaultAltStatsSourceId,
					false); // countRoamingAsMobile
			} else {
				// Add settings missing from older versions
				SharedPreferences.Editor editor = prefs.edit();
				// Missing keys are filled with the same values the getters return as defaults, so
				// reads do not change after the upgrade.
				if (!prefs.contains("quotaPeriodType"))
					editor.putInt("quotaPeriodType", 2);

				// Move old quotaStartDay to quotaStartMonthDay and quotaStartWeekDay
				int quotaStartDay = prefs.getInt("quotaStartDay", -1);
				// The legacy quotaStartDay value is copied and its key removed; the start-date
				// normalization further down removes both copied keys again in this same pass.
				if (quotaStartDay != -1) {
					editor.putInt("quotaStartMonthDay", quotaStartDay);
					editor.putInt("quotaStartWeekDay", Calendar.SUNDAY);
					editor.remove("quotaStartDay");
				}
				// This batch must be committed before the helpers below, because each helper opens
				// and commits its own editor.
				editor.commit();

				// Replace old boolean showNotifIcon by int notifIconVisibility (true==1, false==0)
				if (!prefs.contains("showNotifIcon"))
					setBoolean("showNotifIcon", true);
				// The legacy boolean becomes an int: a stored false gives 0, and true or absent
				// gives 1. The boolean key is then dropped.
				if (!prefs.contains("notifIconVisibility")) {
					editor = prefs.edit();
					editor.putInt("notifIconVisibility",
						prefs.getBoolean("showNotifIcon", true) ? 1 : 0);
					editor.remove("showNotifIcon");
					editor.commit();
				}
				if (!prefs.contains("quotaPeriodValue"))
					setInt("quotaPeriodValue", 1);

				// All four auto-disable keys are added together, with only the first one used as
				// the marker.
				if (!prefs.contains("autoDisableMobileNetwork")) {
					editor = prefs.edit();
					editor.putBoolean("autoDisableMobileNetwork", false);
					editor.putInt("autoDisableQuotaThresholdPct", 99);
					editor.putBoolean("autoReenableMobileNetwork", true);
					editor.putBoolean("apndroidKeepMmsEnabled", false);
					editor.commit();
				}

				editor = prefs.edit();
				editor.remove("quotaStartMonthDay");
				editor.remove("quotaStartWeekDay");
				// Start date must always be start of day
				long quotaCurrentStart = prefs.getLong("quotaCurrentStartTime", -1);
				Calendar startCalendar = Calendar.getInstance();
				startCalendar.setTimeInMillis(quotaCurrentStart);
				startCalendar = Util.startOfDay(startCalendar);
				editor.putLong("quotaCurrentStartTime", startCalendar.getTimeInMillis());
				editor.commit();

				// Widget configuration
				if (!prefs.contains("widgetShowQuotaPercentUsed")) {
					editor = prefs.edit();
					editor.putBoolean("widgetShowQuotaPercentUsed", true);
					editor.putBoolean("widgetShowQuotaDataUsed", true);
					editor.putBoolean("widgetUseColoredText", false);
					editor.commit();
				}

				if (!prefs.contains("widgetAlertWhenRoaming"))
					setBoolean("widgetAlertWhenRoaming", false);
				if (!prefs.contains("autoDisableTechnology"))
					setInt("autoDisableTechnology", 0);
				// Also fills quotaPeriodMonthStartDay when it is absent, using the now-normalized
				// start date.
				commitAllPrefs(context);
			}

			// Loads the cached advertising ID into the static field; it is empty when none has
			// been stored.
			advertisingId = prefs.getString("advertisingID", "");
		}
	}

	/**
	 * Derives the month start day from the current period start, then commits an empty edit on
	 * each of the six named preference files.
	 */
	private void commitAllPrefs(Context context) {
		if (!prefs.contains("quotaPeriodMonthStartDay"))
			setInt("quotaPeriodMonthStartDay", getQuotaCurrentStart().get(Calendar.DATE));

		String[] prefixes = new String[] { "SETTINGS", "DAY_COUNTERS", "QUOTA_COUNTERS",
			"START_END_DATES", "TECH_PARAMS", "TRAFFIC_COUNTERS" };
		for (String prefix : prefixes)
			context.getSharedPreferences(prefix, Context.MODE_PRIVATE).edit().commit();
	}

	/**
	 * "justInstalled" defaults to true, so this returns false until clearJustInstalled has stored
	 * false.
	 */
	public static boolean isNotJustInstalled() {
		return !prefs.getBoolean("justInstalled", true);
	}

	public static void clearJustInstalled() {
		setBoolean("justInstalled", false);
	}

	public static String getLastInstalledVersion() {
		return prefs.getString("lastInstalledVersion", null);
	}

	public static String getWhatsNewLastRelease() {
		return prefs.getString("whatsNewLastRelease", null);
	}

	public static void setLastInstalledVersion(String newVersion) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastInstalledVersion", newVersion);
		editor.commit();
	}

	/**
	 * Fills the profile and context lazily; the DeviceContext is built with a null argument, and
	 * the answer comes entirely from the device profile.
	 */
	public static boolean getDefaultUseOldMobileCountingInterface() {
		if (deviceProfile == null)
			deviceProfile = DeviceManager.getInstance().currentProfile;
		if (deviceContext == null)
			deviceContext = new DeviceContext(null);
		return deviceProfile.getDefaultUseOldMobileCountingInterface(deviceContext);
	}

	private static DeviceProfile deviceProfile = null;
	private static DeviceContext deviceContext = null;

	public static boolean isShowChangeLog() {
		return prefs.getBoolean("showChangeLog", false);
	}

	public static void setShowChangeLog(boolean showChangeLog) {
		setBoolean("showChangeLog", showChangeLog);
	}

	public static boolean isMslGraphVisible() {
		return prefs.getBoolean("mslGraphVisible", true);
	}

	public static boolean isMslTextVisible() {
		return prefs.getBoolean("mslTextVisible", true);
	}

	public static boolean isMslTableVisible() {
		return prefs.getBoolean("mslTableVisible", true);
	}

	public static boolean isMslUbaVisible() {
		return prefs.getBoolean("mslUbaVisible", true);
	}

	public static void setMslUbaVisible(boolean visible) {
		setBoolean("mslUbaVisible", visible);
	}

	/**
	 * Each default here matches the value the constructor writes on a fresh install, so a missing
	 * key reads the same as a new one.
	 */
	public static long getQuota() {
		return prefs.getLong("quota", 1073741824L);
	}

	public static int getQuotaPeriodType() {
		return prefs.getInt("quotaPeriodType", 2);
	}

	public static int getQuotaPeriodValue() {
		return prefs.getInt("quotaPeriodValue", 1);
	}

	/**
	 * The -1 sentinel means the value is not cached yet. It is then taken from the period start's
	 * day of month, e.g. a start on the 15th gives 15, and stored so later calls skip the calendar
	 * work.
	 */
	public final int getQuotaPeriodMonthStartDay() {
		int quotaPeriodStartDay = prefs.getInt("quotaPeriodMonthStartDay", -1);
		if (quotaPeriodStartDay == -1) {
			quotaPeriodStartDay = getQuotaCurrentStart().get(Calendar.DATE);
			setInt("quotaPeriodMonthStartDay", quotaPeriodStartDay); // Cache
		}
		return quotaPeriodStartDay;
	}

	/**
	 * A missing key yields -1 ms, a moment just before the epoch; the constructor normally makes
	 * sure the key exists.
	 */
	public static Calendar getQuotaCurrentStart() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(prefs.getLong("quotaCurrentStartTime", -1));
		return calendar;
	}

	/**
	 * The value is stored as given, with no start-of-day rounding here; only the constructor's
	 * upgrade path normalizes it.
	 */
	public static void setQuotaCurrentStart(Calendar currentStartDate) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("quotaCurrentStartTime", currentStartDate.getTimeInMillis());
		editor.commit();
	}

	public static int getWarnLevel() {
		return prefs.getInt("warnLevel", 75);
	}

	public static int getPollIntervalId() {
		return prefs.getInt("pollIntervalId", 1);
	}

	public static int getNotifIconVisibility() {
		return prefs.getInt("notifIconVisibility", 1);
	}

	public static boolean isNotifHideOnSecureLockScreen() {
		return prefs.getBoolean("notifHideOnSecureLockScreen", false);
	}

	public static boolean isNotifShouldVibrate() {
		return prefs.getBoolean("notifShouldVibrate", true);
	}

	public static boolean isAutoDisableMobileNetwork() {
		return prefs.getBoolean("autoDisableMobileNetwork", false);
	}

	public static void clearAutoDisableMobileNetwork() {
		setBoolean("autoDisableMobileNetwork", false);
	}

	public static int getAutoDisableTechnology() {
		return prefs.getInt("autoDisableTechnology", 0);
	}

	public static int getAutoDisableQuotaThresholdPct() {
		return prefs.getInt("autoDisableQuotaThresholdPct",
			99);
	}

	public static boolean isAutoReenableMobileNetwork() {
		return prefs.getBoolean("autoReenableMobileNetwork", true);
	}

	public static boolean isApndroidKeepMmsEnabled() {
		return prefs.getBoolean("apndroidKeepMmsEnabled", false);
	}

	public static int getAutoRefreshIntervalSecs() {
		return prefs.getInt("autoRefreshIntervalSecs", 2);
	}

	public static int getAutoRefreshPowerOffMinutes() {
		return prefs.getInt("autoRefreshPowerOffMinutes", 1);
	}

	public static int getSpeedGraphClickCount() {
		return prefs.getInt("speedGraphClickCnt", 0);
	}

	public static int getSpeedGraphLongPressCount() {
		return prefs.getInt("speedGraphLongPressCnt", 0);
	}

	public static boolean isSpeedGraphShowRightArea() {
		return prefs.getBoolean("speedGraphShowRightArea", true);
	}

	public static long getAdsLastDisplayDate() {
		return prefs.getLong("adsLastDisplayDate", 0);
	}

	public static boolean isShowTimeBar() {
		return prefs.getBoolean("showTimeBar", true);
	}

	/**
	 * The fallback is the device-based default computed when the class loaded.
	 */
	public static boolean isUseOldCountingInterface() {
		return prefs.getBoolean("useOldCountingInterface", defaultOldInterface);
	}

	public static void setUseOldCountingInterface(boolean useOld) {
		setBoolean("useOldCountingInterface", useOld);
	}

	public static boolean isUbaIntroduce() {
		return prefs.getBoolean("ubaIntroduce", false);
	}

	public static void setUbaIntroduce(boolean introduce) {
		setBoolean("ubaIntroduce", introduce);
	}

	public static String getUbaAltStatsSourceId() {
		return prefs.getString("ubaAltStatsSourceId", defaultAltStatsSourceId);
	}

	public static boolean isForegroundService() {
		return prefs.getBoolean("foregroundService", false);
	}

	public static boolean isCountWimaxAsMobile() {
		return prefs.getBoolean("countWimaxAsMobile", false);
	}

	public static boolean isCountRoamingAsMobile() {
		return prefs.getBoolean("countRoamingAsMobile", false);
	}

	public static boolean isWidgetShowQuotaPercentUsed() {
		return prefs.getBoolean("widgetShowQuotaPercentUsed", true);
	}

	public static boolean isWidgetShowQuotaDataUsed() {
		return prefs.getBoolean("widgetShowQuotaDataUsed", true);
	}

	public static boolean isWidgetShowTimeBar() {
		return prefs.getBoolean("widgetShowTimeBar", false);
	}

	public static boolean isWidgetUseColoredText() {
		return prefs.getBoolean("widgetUseColoredText", false);
	}

	public static boolean isWidgetAlertWhenRoaming() {
		return prefs.getBoolean("widgetAlertWhenRoaming", false);
	}

	/**
	 * With no stored language, the current locale tag is returned; saveSettings writes the
	 * language only when it is non-null.
	 */
	public final String getLanguage() {
		return prefs.getString("language", Util.getCurrentLocaleTag(context));
	}

	/**
	 * On the first call the locale default is both stored and pushed into Util's cache; later
	 * calls only read the stored value.
	 */
	public final int getFirstDayOfWeek() {
		int firstDayOfWeek = prefs.getInt("firstDayOfWeek", -1);
		if (firstDayOfWeek == -1) {
			firstDayOfWeek = defaultFirstDayOfWeek;
			setInt("firstDayOfWeek", firstDayOfWeek); // Persist
			Util.setFirstDayOfWeekCache(firstDayOfWeek);
		}
		return firstDayOfWeek;
	}

	public static boolean isUseWhiteText() {
		return prefs.getBoolean("useWhiteText", false);
	}

	/**
	 * Saves all settings to storage. The quota period settings are only written
	 * when the period type, value or current start differs from the stored ones.
	 */
	public static void saveSettings(long quota, int quotaPeriodType,
								int quotaPeriodValue, Calendar quotaCurrentStart,
								int warnLevel, int pollIntervalId, int notifIconVisibility,
								boolean notifShouldVibrate,
								boolean autoDisableMobileNetwork, int autoDisableTechnology,
								int autoDisableQuotaThresholdPct, boolean autoReenableMobileNetwork,
								boolean apndroidKeepMmsEnabled,
								boolean widgetShowQuotaPercentUsed, boolean widgetShowQuotaDataUsed,
								boolean widgetUseColoredText, boolean widgetAlertWhenRoaming,
								boolean useOldCountingInterface, String language,
								int firstDayOfWeek, boolean showTimeBar,
								boolean foregroundService, boolean countWimaxAsMobile,
								boolean widgetShowTimeBar, boolean useWhiteText,
								int autoRefreshIntervalSecs, int autoRefreshPowerOffMinutes,
								boolean notifHideOnSecureLockScreen,
								boolean mslGraphVisible, boolean mslTextVisible, boolean mslTableVisible, boolean mslUbaVisible,
								String ubaAltStatsSourceId, boolean countRoamingAsMobile) {

		// Don't update quotaCurrentStart if period's the same, so as to
		// keep internal counter start time unchanged.
		boolean periodChanged =
			!(prefs.getInt("quotaPeriodType", -1) == quotaPeriodType
				&& prefs.getInt("quotaPeriodValue", -1) == quotaPeriodValue
				&& prefs.getLong("quotaCurrentStartTime", -1) == quotaCurrentStart.getTimeInMillis());

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("quota", quota);
		// Only when the type, value or start time differs are these four keys written. Resaving
		// type 2, value 1 and the same start millis leaves them untouched, so the counter start is
		// kept. For type 2 the month start day is the start's day of month (the 15th gives 15);
		// for any other type it is 1.
		if (periodChanged) {
			editor.putInt("quotaPeriodType", quotaPeriodType);
			editor.putInt("quotaPeriodValue", quotaPeriodValue);
			editor.putInt("quotaPeriodMonthStartDay", quotaPeriodType == 2
				? quotaCurrentStart.get(Calendar.DATE)
				: 1);
			editor.putLong("quotaCurrentStartTime", quotaCurrentStart.getTimeInMillis());
		}
		editor.putInt("warnLevel", warnLevel);
		editor.putInt("pollIntervalId", pollIntervalId);
		editor.putInt("notifIconVisibility", notifIconVisibility);
		editor.putBoolean("mslGraphVisible", mslGraphVisible);
		editor.putBoolean("mslTextVisible", mslTextVisible);
		editor.putBoolean("mslTableVisible", mslTableVisible);
		editor.putBoolean("mslUbaVisible", mslUbaVisible);
		editor.putBoolean("notifHideOnSecureLockScreen", notifHideOnSecureLockScreen);
		editor.putBoolean("notifShouldVibrate", notifShouldVibrate);
		editor.putInt("autoRefreshIntervalSecs", autoRefreshIntervalSecs);
		editor.putInt("autoRefreshPowerOffMinutes", autoRefreshPowerOffMinutes);
		editor.putBoolean("autoDisableMobileNetwork", autoDisableMobileNetwork);
		editor.putInt("autoDisableTechnology", autoDisableTechnology);
		editor.putInt("autoDisableQuotaThresholdPct", autoDisableQuotaThresholdPct);
		editor.putBoolean("autoReenableMobileNetwork", autoReenableMobileNetwork);
		editor.putBoolean("apndroidKeepMmsEnabled", apndroidKeepMmsEnabled);
		editor.putBoolean("widgetShowQuotaPercentUsed", widgetShowQuotaPercentUsed);
		editor.putBoolean("widgetShowQuotaDataUsed", widgetShowQuotaDataUsed);
		editor.putBoolean("widgetShowTimeBar", widgetShowTimeBar);
		editor.putBoolean("widgetUseColoredText", widgetUseColoredText);
		editor.putBoolean("widgetAlertWhenRoaming", widgetAlertWhenRoaming);
		// A null language keeps whatever was stored before.
		if (language != null)
			editor.putString("language", language);
		editor.putInt("firstDayOfWeek", firstDayOfWeek);
		editor.putBoolean("showTimeBar", showTimeBar);
		editor.putBoolean("useWhiteText", useWhiteText);
		editor.putBoolean("useOldCountingInterface", useOldCountingInterface);
		// Null removes the key, so getUbaAltStatsSourceId falls back to defaultAltStatsSourceId.
		if (ubaAltStatsSourceId != null)
			editor.putString("ubaAltStatsSourceId", ubaAltStatsSourceId);
		else
			editor.remove("ubaAltStatsSourceId");
		editor.putBoolean("foregroundService", foregroundService);
		editor.putBoolean("countWimaxAsMobile", countWimaxAsMobile);
		editor.putBoolean("countRoamingAsMobile", countRoamingAsMobile);
		// All values above are written in one synchronous commit.
		editor.commit();

		if (Log.isLoggable("3gw.SettingsMgr", Log.DEBUG))
			Log.d("3gw.SettingsMgr", "Saved Settings to storage");
	}

	public static String getString(String name) {
		return prefs.getString(name, null);
	}

	public static void setString(String name, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * The parameter is a boxed Boolean, so a null argument throws a NullPointerException when it
	 * is unboxed.
	 */
	public static void setBoolean(String name, Boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	/**
	 * Like the other helpers, each call commits its own editor synchronously; batching several
	 * keys needs an editor used directly.
	 */
	public static void setInt(String name, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	public static void setLong(String name, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, value);
		editor.commit();
	}

	public static void remove(String name) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(name);
		editor.commit();
	}

	/**
	 * Adjusts the "use old counting interface" setting to the SDK level and device.
	 * @return true is current selection is changed
	 */
	public final boolean updateOldCountingInterface() {

		// The value before any rule runs is saved, so the result reports only the net change.
		boolean useOld = isUseOldCountingInterface();

		// On exactly KitKat the setting is forced to false. On Lollipop and later it is first
		// forced to true, then set to false if the device profile is one of the three listed
		// classes or a subclass of one.
		if (SdkFlags.sdkInt == Build.VERSION_CODES.KITKAT)
			applyOldCountingRule(19, false, null, false);
		else if (SdkFlags.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
			setOldCountingForClasses(null, true);
			setOldCountingForClasses(new Class[] {HtcOneM9Profile.class, SamsungGalaxyS5G900fDevice.class, SamsungGalaxyS6EdgeLteADevice.class}, false);
		}

		// Two writes can cancel out. Starting from false on a listed device, the value goes to
		// true and then back to false, so this returns false.
		return isUseOldCountingInterface() != useOld;
	}

	private boolean setOldCountingForClasses(Class<?>[] addedClasses, boolean useOld) {
		return applyOldCountingRule(21, true, addedClasses, useOld);
	}

	/**
	 * Sets the old counting interface setting to useOldAdded if the SDK level matches and,
	 * when addedClasses is given, the current device is one of these classes.
	 * @return true if the setting changed
	 */
	private boolean applyOldCountingRule(int appliesToSdkInt, boolean andLater, Class<?>[] addedClasses, boolean useOldAdded) {

		// With andLater the rule applies to that SDK level and above; without it, only to that
		// exact level.
		boolean rulesIn =
			andLater ? SdkFlags.sdkInt >= appliesToSdkInt : SdkFlags.sdkInt == appliesToSdkInt;
		if (!rulesIn)
			return false;

		boolean oldUseOld = isUseOldCountingInterface();
		boolean newUseOld = useOldAdded;
		// When classes are given, a device that matches none of them keeps its current value.
		// isAssignableFrom makes subclasses of a listed class match as well.
		if (addedClasses != null) {
			newUseOld = oldUseOld;
			Class<?> deviceClass = SdkFlags.currentDeviceProfile.getClass();
			for (Class<?> addedClass : addedClasses) {
				if (addedClass.isAssignableFrom(deviceClass)) {
					newUseOld = useOldAdded;
					break;
				}
			}
		}

		// The setting is written only when the value actually differs, which avoids a needless
		// commit.
		boolean valueChanged = newUseOld != oldUseOld;
		if (valueChanged)
			setUseOldCountingInterface(newUseOld);
		return valueChanged;
	}

	// The phone's advertising ID

	private static long lastAdvertisingCheck = 0;
	/**
	 * Static cache of the ID, filled by the constructor and updated by refreshAdvertisingId.
	 * Because lastAdvertisingCheck starts at 0, the first refresh always passes the one-day gate.
	 */
	private static String advertisingId = "";

	public static String getAdvertisingId() {
		return advertisingId;
	}

	/**
	 * At most once a day, clears the advertising ID if the country is in
	 * {@link #eeaCountryCodes}, else fetches and stores it.
	 * @return true if a new advertising ID was stored
	 */
	public final boolean refreshAdvertisingId() {
		long now = System.currentTimeMillis();
		// lastAdvertisingCheck is updated only after a successful fetch, so a failed fetch or a
		// listed country is checked again on every call.
		if (now - lastAdvertisingCheck >= TimeUnit.DAYS.toMillis(1)) {
			String country = AnalyticsUtil.getInstance().getCountryCode();
			boolean fetchAdvertisingId = true;
			// The match is an exact, case-sensitive equals against the lowercase codes; a null
			// country matches nothing and leads to a fetch.
			for (String eeaCountryCode : eeaCountryCodes) {
				if (eeaCountryCode.equals(country)) {
					fetchAdvertisingId = false;
					break;
				}
			}
			if (fetchAdvertisingId) {
				// Not in the list, grab advertising ID
				String newAdvertisingId = null;
				try {
					// Any exception is printed and leaves newAdvertisingId null, so nothing is
					// stored and the method returns false.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					newAdvertisingId = adInfo.getId();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (newAdvertisingId != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("advertisingID", newAdvertisingId);
					editor.commit();
					advertisingId = newAdvertisingId;
					lastAdvertisingCheck = now;
					return true;
				}
			}
			else { // In the list: clear any old ID
				// Both the in-memory copy and the stored key are cleared.
				advertisingId = "";
				remove("advertisingID");
			}
		}
		return false;
	}

	/**
	 * Two-letter lowercase codes; a country code from AnalyticsUtil in any other case would not
	 * match.
	 */
	private static String[] eeaCountryCodes = {
		"at",
		"be",
		"bg",
		"hr",
		"cy",
		"cz",
		"dk",
		"ee",
		"fi",
		"fr",
		"de",
		"gr",
		"hu",
		"ie",
		"it",
		"lv",
		"lt",
		"lu",
		"mt",
		"nl",
		"pl",
		"pt",
		"ro",
		"sk",
		"si",
		"es",
		"se",
		"gb",
	};
}
