/*
 * Persists the watchdog's user settings in a SharedPreferences file named SETTINGS, reached
 * through a process-wide singleton that createOrGetInstance builds and getInstance returns. The
 * first construction loads the shared storage. An empty file, with no quota key, is filled by
 * saveDefaults. An existing file is run through a fixed chain of upgrade steps that add, rename or
 * normalize keys from older layouts. Getters read each key with a DEFAULT_ constant as fallback,
 * setters and save write through an editor and commit at once, and the month start day and first
 * day of week are derived and persisted on first read.
 */
package net.cyronor.android.g3watchdog.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.cyronor.android.g3watchdog.Util;
import net.cyronor.android.g3watchdog.compatibility.Compat;
import net.cyronor.android.g3watchdog.device.Device;
import net.cyronor.android.g3watchdog.device.DeviceContext;
import net.cyronor.android.g3watchdog.device.DeviceMgr;
import net.cyronor.android.g3watchdog.error.G3WatchdogException;

/**
 * Settings persistant manager.
 * IMPLEMENTATION NOTE: Simply uses SharedPreferences.
 */
public class SettingsMgr
{
  private static final String TAG = "3gw.SettingsMgr";

  /**
   * 1024 * 1024 = 1,048,576 bytes; GIGABYTE is 1,073,741,824 bytes, which is also the default
   * quota.
   */
  public final static long MEGABYTE = 1024L * 1024L;
  public final static long GIGABYTE = MEGABYTE * 1024L;
  public final static long KILOBYTE = 1024L;
  /**
   * Plan period type codes stored under K_PLAN_PERIOD_TYPE; save checks for QPT_MONTH to decide
   * whether the month start day is taken from the start date.
   */
  public final static int QPT_DAY = 0;
  public final static int QPT_WEEK = 1;
  public final static int QPT_MONTH = 2;

  /**
   * Codes stored under K_AUTO_DISABLE_TECHNOLOGY; DEFAULT_AUTO_DISABLE_TECHNOLOGY is 0, the same
   * value as ADT_NONE.
   */
  public final static int ADT_NONE = 0;
  public final static int ADT_APNDROID = 1;
  public final static int ADT_JUICE_DEFENDER = 2;
  public final static int ADT_BUILTIN = 3;

  /**
   * Notification visibility codes stored under K_NOTIF_VISIBILITY; upgradeTo0_8 maps the old
   * boolean true to NIV_ALWAYS and false to NIV_NEVER.
   */
  public final static int NIV_NEVER = 0;
  public final static int NIV_ALWAYS = 1;
  public final static int NIV_IF_3G_ON = 2;

  /**
   * Each K_ string is the key actually persisted. Changing a string, not just a constant name,
   * leaves existing stored values unreachable, and the getters fall back to defaults.
   */
  public final static String K_POLL_INTERVAL_ID = "pollIntervalId";
  public final static int DEFAULT_POLL_INTERVAL_ID = 1;

  public final static String K_APNDROID_KEEP_MMS_ENABLED = "apndroidKeepMmsEnabled";
  public final static boolean DEFAULT_APNDROID_KEEP_MMS_ENABLED = false;

  public final static String K_AUTO_DISABLE_MOBILE_NETWORK = "autoDisableMobileNetwork";
  public final static boolean DEFAULT_AUTO_DISABLE_MOBILE_NETWORK = false;

  public final static String K_AUTO_DISABLE_TECHNOLOGY = "autoDisableTechnology";
  public final static int DEFAULT_AUTO_DISABLE_TECHNOLOGY = 0;

  public final static String K_AUTO_DISABLE_QUOTA_THRESHOLD_PCT = "autoDisableQuotaThresholdPct";
  public final static int DEFAULT_AUTO_DISABLE_QUOTA_THRESHOLD_PCT = 99;

  public final static String K_AUTO_REENABLE_MOBILE_NETWORK = "autoReenableMobileNetwork";
  public final static boolean DEFAULT_AUTO_REENABLE_MOBILE_NETWORK = true;

  public final static String K_SHOW_NOTIF_ICON = "showNotifIcon";
  public final static boolean DEFAULT_SHOW_NOTIF_ICON = true;

  public final static String K_NOTIF_VISIBILITY = "notifIconVisibility";
  public final static int DEFAULT_NOTIF_VISIBILITY = NIV_ALWAYS;

  public final static String K_NOTIF_SHOULD_VIBRATE = "notifShouldVibrate";
  public final static boolean DEFAULT_NOTIF_SHOULD_VIBRATE = true;

  /**
   * Absent on a fresh install, so wasInitialSetupCompleted reads its fallback true and reports
   * false; save never writes this key.
   */
  public final static String K_JUST_INSTALLED = "justInstalled";

  /**
   * The persisted key string differs from the constant name; getLastInstalledVersion returns null
   * until setLastInstalledVersion has stored a value.
   */
  public final static String K_LAST_INSTALLED_VERSION = "whatsNewLastRelease";

  public final static String K_QUOTA = "quota";
  public final static long DEFAULT_QUOTA = GIGABYTE;

  public final static String K_PLAN_PERIOD_TYPE = "quotaPeriodType";
  public final static int DEFAULT_PLAN_PERIOD_TYPE = QPT_MONTH;

  public final static String K_PLAN_PERIOD_VALUE = "quotaPeriodValue";
  public final static int DEFAULT_PLAN_PERIOD_VALUE = 1;

  public final static String K_PLAN_PERIOD_MONTH_START_DAY = "quotaPeriodMonthStartDay";
  public final static int DEFAULT_PLAN_PERIOD_MONTH_START_DAY = 1;

  // Legacy plan start day keys, only used by upgrades
  public final static String K_PLAN_START_DAY = "quotaStartDay";
  /**
   * upgradeTo0_2 writes these two keys and upgradeTo0_17 removes them later in the same upgrade
   * chain, so they last only within one constructor run.
   */
  public final static String K_PLAN_START_MONTH_DAY = "quotaStartMonthDay";
  public final static String K_PLAN_START_WEEK_DAY = "quotaStartWeekDay";

  public final static String K_PLAN_CURRENT_START_TIME = "quotaCurrentStartTime";
  /**
   * Computed once at class initialization, so saveDefaults stores the value from when the class
   * was loaded, not one computed when save runs.
   */
  public final static Calendar DEFAULT_PLAN_CURRENT_START_DATE = Util.getTodayAt00h00();
  public final static long DEFAULT_PLAN_CURRENT_START_TIME = DEFAULT_PLAN_CURRENT_START_DATE.getTimeInMillis();

  public final static String K_WARN_LEVEL = "warnLevel";
  public final static int DEFAULT_WARN_LEVEL = 75;

  public final static String K_SHOW_TIME_BAR = "showTimeBar";
  public final static boolean DEFAULT_SHOW_TIME_BAR = true;

  public final static String K_FOREGROUND_SERVICE = "foregroundService";
  public final static boolean DEFAULT_FOREGROUND_SERVICE = false;

  public final static String K_COUNT_WIMAX_AS_MOBILE = "countWimaxAsMobile";
  public final static boolean DEFAULT_COUNT_WIMAX_AS_MOBILE = false;

  public final static String K_WIDGET_SHOW_QUOTA_DATA_USED = "widgetShowQuotaDataUsed";
  public final static boolean DEFAULT_WIDGET_SHOW_QUOTA_DATA_USED = true;

  public final static String K_WIDGET_SHOW_TIME_BAR = "widgetShowTimeBar";
  public final static boolean DEFAULT_WIDGET_SHOW_TIME_BAR = false;

  public final static String K_WIDGET_SHOW_QUOTA_PERCENT_USED = "widgetShowQuotaPercentUsed";
  public final static boolean DEFAULT_WIDGET_SHOW_QUOTA_PERCENT_USED = true;

  public final static String K_WIDGET_USE_COLORED_TEXT = "widgetUseColoredText";
  public final static boolean DEFAULT_WIDGET_USE_COLORED_TEXT = false;

  public final static String K_WIDGET_ALERT_WHEN_ROAMING = "widgetAlertWhenRoaming";
  public final static boolean DEFAULT_WIDGET_ALERT_WHEN_ROAMING = false;

  public final static String K_LANGUAGE = "language";
  public final static String DEFAULT_LANGUAGE = "en";

  public final static String K_FIRST_DAY_OF_WEEK = "firstDayOfWeek";
  /**
   * Evaluated once at class load; getFirstDayOfWeek persists it the first time the key is read and
   * found missing.
   */
  public final static int DEFAULT_FIRST_DAY_OF_WEEK = Util.getFirstDayOfWeekForDefaultLocale();

  public final static String K_USE_OLD_MOBILE_COUNTING_INTERFACE = "useOldCountingInterface";
  /**
   * Evaluated during class initialization through getHostDevice, so the first use of SettingsMgr
   * calls DeviceMgr.getInstance().
   */
  public final static boolean DEFAULT_USE_OLD_MOBILE_COUNTING_INTERFACE = getDefaultUseOldMobileCountingInterface();

  public final static String ID_SETTINGS = "SETTINGS";

  /**
   * Application context kept by the constructor; getLanguage uses it for its fallback.
   */
  private Context context;

  /**
   * Static, so the file is opened and the upgrade chain run only once per process, even if another
   * instance were constructed.
   */
  private static SharedPreferences storage = null;
  private static SettingsMgr singleton = null;
  /**
   * Static initializers run in textual order, and these explicit null assignments come after
   * DEFAULT_USE_OLD_MOBILE_COUNTING_INTERFACE is computed. The device and context cached during
   * that computation are therefore cleared and fetched again on next use.
   */
  private static Device hostDevice = null;
  private static DeviceContext deviceContext = null;

  //---------------------------------------------
  // Singleton pattern
  //---------------------------------------------

  /**
   * Thread-safe singleton creator.
   * Creates the singleton on first call, then returns it.
   */
  public static synchronized SettingsMgr createOrGetInstance(Context context)
  {
    // The context argument is used only on the first call; later calls return the existing
    // instance and ignore it.
    if (singleton == null)
    {
      singleton = new SettingsMgr(context);
    }
    return singleton;
  }

  /**
   * Thread-safe singleton accessor.
   * {@link #createOrGetInstance(Context)} should be called once before to initialize it.
   */
  public static synchronized SettingsMgr getInstance()
  {
    if (singleton == null)
    {
      throw new G3WatchdogException(TAG, "Can't get SettingsMgr singleton: not created yet.");
    }
    return singleton;
  }

  //---------------------------------------------
  // Implementation
  //---------------------------------------------

  @SuppressLint("WorldReadableFiles") @SuppressWarnings("deprecation")
  private SettingsMgr(Context context)
  {
    // The application context is stored, so the instance keeps no reference to the caller's own
    // context.
    this.context = context.getApplicationContext();

    if (storage == null) // Storage is shared and only loaded once
    {
      storage = this.context.getSharedPreferences(ID_SETTINGS, Context.MODE_WORLD_READABLE);

      // Every save writes K_QUOTA, so -1 here (key absent) means settings were never saved and the
      // file is treated as new.
      if (storage.getLong(K_QUOTA, -1) == -1)
      {
        if (Log.isLoggable(TAG, Log.DEBUG))
        {
          Log.d(TAG, "Initialize Settings to defaults");
        }

        // The upgrade chain does not run on this path. Save compares against absent keys read as
        // -1, so planPeriodChanged is true and all plan period keys are written as well.
        saveDefaults();
      }
      else
      {
        // Order matters: upgradeTo0_5 must precede upgradeTo0_8, which converts showNotifIcon, and
        // upgradeTo0_17 must precede upgradeTo0_24, which reads the normalized start date. Steps
        // guarded by contains() do nothing once their key exists, while upgradeTo0_2,
        // upgradeTo0_17 and the file commits in upgradeTo0_24 run on every load.
        upgradeTo0_2();  // quotaPeriodType & quotaStartMonthDay data upgrade
        upgradeTo0_5();  // showNotifIcon upgrade
        upgradeTo0_8();  // notifIconVisibility upgrade
        upgradeTo0_10(); // quotaPeriodValue upgrade
        upgradeTo0_16(); // autoDisableMobileNetwork upgrade
        upgradeTo0_17(); // quotaCurrentStartTime upgrade
        upgradeTo0_18(); // widgetShowPercentUsed, widgetShowQuotaDataUsed and widgetUseColoredText upgrade
        upgradeTo0_19(); // widgetAlertWhenRoaming upgrade
        upgradeTo0_21(); // autoDisableTechnology upgrade
        upgradeTo0_24(this.context); // quotaPeriodMonthStartDay upgrade
      }
    }
  }

  /**
   * Returns the host device, lazily fetched from DeviceMgr.
   */
  private static Device getHostDevice()
  {
    if (hostDevice == null)
    {
      // Cached after the first lookup, so later calls do not reach DeviceMgr again.
      hostDevice = DeviceMgr.getInstance().getHostDevice();
    }
    return hostDevice;
  }

  private static DeviceContext getDeviceContext()
  {
    // Built once and reused by every later call.
    if (deviceContext == null)
    {
      deviceContext = new DeviceContext(null, Compat.getSdkInt(), false);
    }
    return deviceContext;
  }

  private static boolean getDefaultUseOldMobileCountingInterface()
  {
    // Its only caller in this class is the static initializer of
    // DEFAULT_USE_OLD_MOBILE_COUNTING_INTERFACE, so this runs during class initialization.
    return getHostDevice().getDefaultUseOldMobileCountingInterface(getDeviceContext());
  }

  private void upgradeTo0_2()
  {
    SharedPreferences.Editor editor = storage.edit();

    // Storage from before plan period types existed is treated as monthly.
    if (!storage.contains(K_PLAN_PERIOD_TYPE))
    {
      editor.putInt(K_PLAN_PERIOD_TYPE, QPT_MONTH);
    }

    // Move the legacy start day to the month/week start day keys
    int tmpStartDay = storage.getInt("quotaStartDay", -1);
    // Example: a stored quotaStartDay of 5 becomes quotaStartMonthDay 5 and quotaStartWeekDay
    // Calendar.SUNDAY, and the old key is deleted. The literal strings equal K_PLAN_START_DAY,
    // K_PLAN_START_MONTH_DAY and K_PLAN_START_WEEK_DAY.
    if (tmpStartDay != -1)
    {
      editor.putInt("quotaStartMonthDay", tmpStartDay);
      editor.putInt("quotaStartWeekDay", Calendar.SUNDAY);
      editor.remove("quotaStartDay");
    }

    editor.commit();
  }

  private void upgradeTo0_5()
  {
    // Adds the key only when missing; upgradeTo0_8, which runs next, then converts it and removes
    // it.
    if (!storage.contains(K_SHOW_NOTIF_ICON))
    {
      SharedPreferences.Editor editor = storage.edit();
      editor.putBoolean(K_SHOW_NOTIF_ICON, DEFAULT_SHOW_NOTIF_ICON);
      editor.commit();
    }
  }

  private void upgradeTo0_8()
  {
    if (!storage.contains(K_NOTIF_VISIBILITY))
    {
      SharedPreferences.Editor editor = storage.edit();
      // Example: showNotifIcon false gives NIV_NEVER (0); true, or absent, gives NIV_ALWAYS (1).
      editor.putInt(K_NOTIF_VISIBILITY, storage.getBoolean(K_SHOW_NOTIF_ICON, DEFAULT_SHOW_NOTIF_ICON) ? NIV_ALWAYS : NIV_NEVER);
      // The old key is dropped in the same commit that writes the new one.
      editor.remove(K_SHOW_NOTIF_ICON);
      editor.commit();
    }
  }

  private void upgradeTo0_10()
  {
    if (!storage.contains(K_PLAN_PERIOD_VALUE))
    {
      SharedPreferences.Editor editor = storage.edit();
      editor.putInt(K_PLAN_PERIOD_VALUE, DEFAULT_PLAN_PERIOD_VALUE);
      editor.commit();
    }
  }

  private void upgradeTo0_16()
  {
    // The four auto-disable keys were added together, so the first one being present marks all
    // four as already added.
    if (!storage.contains(K_AUTO_DISABLE_MOBILE_NETWORK))
    {
      SharedPreferences.Editor editor = storage.edit();
      editor.putBoolean(K_AUTO_DISABLE_MOBILE_NETWORK, DEFAULT_AUTO_DISABLE_MOBILE_NETWORK);
      editor.putInt(K_AUTO_DISABLE_QUOTA_THRESHOLD_PCT, DEFAULT_AUTO_DISABLE_QUOTA_THRESHOLD_PCT);
      editor.putBoolean(K_AUTO_REENABLE_MOBILE_NETWORK, DEFAULT_AUTO_REENABLE_MOBILE_NETWORK);
      editor.putBoolean(K_APNDROID_KEEP_MMS_ENABLED, DEFAULT_APNDROID_KEEP_MMS_ENABLED);
      editor.commit();
    }
  }

  private void upgradeTo0_17()
  {
    SharedPreferences.Editor editor = storage.edit();

    // Remove unused settings
    editor.remove(K_PLAN_START_MONTH_DAY);
    editor.remove(K_PLAN_START_WEEK_DAY);

    // Replace quotaCurrentStartTime value by its start of day version
    long tmpStartTime = storage.getLong(K_PLAN_CURRENT_START_TIME, -1);
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(tmpStartTime);
    // No contains() check guards this step, so the stored start time is rewritten through
    // Util.getStartOfDayDate on every load.
    cal = Util.getStartOfDayDate(cal);
    editor.putLong(K_PLAN_CURRENT_START_TIME, cal.getTimeInMillis());

    editor.commit();
  }

  private void upgradeTo0_18()
  {
    // The percent-used key being present marks all three widget keys as already added.
    if (!storage.contains(K_WIDGET_SHOW_QUOTA_PERCENT_USED))
    {
      SharedPreferences.Editor editor = storage.edit();
      editor.putBoolean(K_WIDGET_SHOW_QUOTA_PERCENT_USED, DEFAULT_WIDGET_SHOW_QUOTA_PERCENT_USED);
      editor.putBoolean(K_WIDGET_SHOW_QUOTA_DATA_USED, DEFAULT_WIDGET_SHOW_QUOTA_DATA_USED);
      editor.putBoolean(K_WIDGET_USE_COLORED_TEXT, DEFAULT_WIDGET_USE_COLORED_TEXT);
      editor.commit();
    }
  }

  private void upgradeTo0_19()
  {
    if (!storage.contains(K_WIDGET_ALERT_WHEN_ROAMING))
    {
      SharedPreferences.Editor editor = storage.edit();
      editor.putBoolean(K_WIDGET_ALERT_WHEN_ROAMING, DEFAULT_WIDGET_ALERT_WHEN_ROAMING);
      editor.commit();
    }
  }

  @SuppressWarnings("deprecation")
  private void upgradeTo0_21()
  {
    if (!storage.contains(K_AUTO_DISABLE_TECHNOLOGY))
    {
      // Goes through the public setter, which commits on its own.
      setAutoDisableTechnology(DEFAULT_AUTO_DISABLE_TECHNOLOGY);
    }
  }

  @SuppressWarnings("deprecation")
  private void upgradeTo0_24(Context context)
  {
    // Initialize quotaPeriodMonthStartDay from the current plan start date
    if (!storage.contains(K_PLAN_PERIOD_MONTH_START_DAY))
    {
      // Example: a plan start date on the 23rd stores 23 as the month start day.
      int day = getPlanCurrentStartDate().get(Calendar.DAY_OF_MONTH);
      setPlanPeriodMonthStartDay(day);
    }

    // Commit an edit on each prefs file so that it gets written
    String[] fileNames = {
            "SETTINGS",
            "DAY_COUNTERS",
            "QUOTA_COUNTERS",
            "START_END_DATES",
            "TECH_PARAMS",
            "TRAFFIC_COUNTERS" };
    for(String aName : fileNames)
    {
      // This local storage shadows the static field and opens each listed file in turn.
      SharedPreferences storage = context.getSharedPreferences(aName, Context.MODE_WORLD_READABLE);
      // An empty edit is committed, so no key changes.
      storage.edit().commit();
    }
  }

  public boolean wasInitialSetupCompleted()
  {
    // A missing key reads as true, so this returns false until markInitialSetupCompleted stores
    // false.
    return !storage.getBoolean(K_JUST_INSTALLED, true);
  }

  public void markInitialSetupCompleted()
  {
    SharedPreferences.Editor editor = storage.edit();
    editor.putBoolean(K_JUST_INSTALLED, false);
    editor.commit();
  }

  public String getLastInstalledVersion()
  {
    return storage.getString(K_LAST_INSTALLED_VERSION, null);
  }

  public void setLastInstalledVersion(String currentVersion)
  {
    SharedPreferences.Editor editor = storage.edit();
    editor.putString(K_LAST_INSTALLED_VERSION, currentVersion);
    editor.commit();
  }

  public long getQuota()
  {
    return storage.getLong(K_QUOTA, DEFAULT_QUOTA);
  }

  public int getPlanPeriodType()
  {
    return storage.getInt(K_PLAN_PERIOD_TYPE, DEFAULT_PLAN_PERIOD_TYPE);
  }

  public int getPlanPeriodValue()
  {
    return storage.getInt(K_PLAN_PERIOD_VALUE, DEFAULT_PLAN_PERIOD_VALUE);
  }

  public int getPlanPeriodMonthStartDay()
  {
    // -1 marks "not stored", since days of month start at 1.
    int day = storage.getInt(K_PLAN_PERIOD_MONTH_START_DAY, -1);
    if (day == -1)
    {
      // Not stored yet: derive it from the current plan start date
      // and store it
      day = getPlanCurrentStartDate().get(Calendar.DAY_OF_MONTH);
      // Once persisted, later reads no longer depend on the plan start date, even if
      // setPlanCurrentStartDate changes it.
      setPlanPeriodMonthStartDay(day);
    }
    return day;
  }

  public void setPlanPeriodMonthStartDay(int newValue)
  {
    // NOTE: When a new value is stored,
    // not changing the current start date.
    SharedPreferences.Editor editor = storage.edit();
    // Callers in this class pass a Calendar.DAY_OF_MONTH value here.
    editor.putInt(K_PLAN_PERIOD_MONTH_START_DAY, newValue);
    editor.commit();
  }

  public Calendar getPlanCurrentStartDate()
  {
    // A new calendar is built on each call, so callers may change the returned object without
    // touching stored state.
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(storage.getLong(K_PLAN_CURRENT_START_TIME, -1));
    return calendar;
  }

  public void setPlanCurrentStartDate(Calendar newPlanStartTime)
  {
    // NOTE: When a new plan start time is stored,
    // not changing the plan day of month
    SharedPreferences.Editor editor = storage.edit();
    // Only epoch milliseconds are stored, so the calendar's time zone is not kept;
    // getPlanCurrentStartDate rebuilds it in the default zone.
    editor.putLong(K_PLAN_CURRENT_START_TIME, newPlanStartTime.getTimeInMillis());
    editor.commit();
  }

  public int getWarnLevel()
  {
    return storage.getInt(K_WARN_LEVEL, DEFAULT_WARN_LEVEL);
  }

  public int getPollIntervalId()
  {
    return storage.getInt(K_POLL_INTERVAL_ID, DEFAULT_POLL_INTERVAL_ID);
  }

  public int getNotifVisibility()
  {
    return storage.getInt(K_NOTIF_VISIBILITY, DEFAULT_NOTIF_VISIBILITY);
  }

  public boolean notifShouldVibrate()
  {
    return storage.getBoolean(K_NOTIF_SHOULD_VIBRATE, DEFAULT_NOTIF_SHOULD_VIBRATE);
  }

  public boolean getAutoDisableMobileNetwork()
  {
    return storage.getBoolean(K_AUTO_DISABLE_MOBILE_NETWORK, DEFAULT_AUTO_DISABLE_MOBILE_NETWORK);
  }

  public void setAutoDisableMobileNetwork(boolean autoDisableMobileNetwork)
  {
    SharedPreferences.Editor editor = storage.edit();
    editor.putBoolean(K_AUTO_DISABLE_MOBILE_NETWORK, autoDisableMobileNetwork);
    editor.commit();
  }

  public int getAutoDisableTechnology()
  {
    return storage.getInt(K_AUTO_DISABLE_TECHNOLOGY, DEFAULT_AUTO_DISABLE_TECHNOLOGY);
  }

  public void setAutoDisableTechnology(int autoDisableTechnology)
  {
    SharedPreferences.Editor editor = storage.edit();
    editor.putInt(K_AUTO_DISABLE_TECHNOLOGY, autoDisableTechnology);
    editor.commit();
  }

  public int getAutoDisableQuotaThresholdPct()
  {
    return storage.getInt(K_AUTO_DISABLE_QUOTA_THRESHOLD_PCT, DEFAULT_AUTO_DISABLE_QUOTA_THRESHOLD_PCT);
  }

  public boolean getAutoReenableMobileNetwork()
  {
    return storage.getBoolean(K_AUTO_REENABLE_MOBILE_NETWORK, DEFAULT_AUTO_REENABLE_MOBILE_NETWORK);
  }

  public boolean getApndroidKeepMmsEnabled()
  {
    return storage.getBoolean(K_APNDROID_KEEP_MMS_ENABLED, DEFAULT_APNDROID_KEEP_MMS_ENABLED);
  }

  public boolean getShowTimeBar()
  {
    return storage.getBoolean(K_SHOW_TIME_BAR, DEFAULT_SHOW_TIME_BAR);
  }

  public boolean getUseOldMobileCountingInterface()
  {
    // The fallback is the host device's default, evaluated at class initialization.
    return storage.getBoolean(K_USE_OLD_MOBILE_COUNTING_INTERFACE, DEFAULT_USE_OLD_MOBILE_COUNTING_INTERFACE);
  }

  public void setUseOldMobileCountingInterface(boolean newValue)
  {
    SharedPreferences.Editor editor = storage.edit();
    editor.putBoolean(K_USE_OLD_MOBILE_COUNTING_INTERFACE, newValue);
    editor.commit();
  }

  public boolean getForegroundService()
  {
    return storage.getBoolean(K_FOREGROUND_SERVICE, DEFAULT_FOREGROUND_SERVICE);
  }

  public boolean getCountWimaxAsMobile()
  {
    return storage.getBoolean(K_COUNT_WIMAX_AS_MOBILE, DEFAULT_COUNT_WIMAX_AS_MOBILE);
  }

  public boolean getWidgetShowQuotaPercentUsed()
  {
    return storage.getBoolean(K_WIDGET_SHOW_QUOTA_PERCENT_USED, DEFAULT_WIDGET_SHOW_QUOTA_PERCENT_USED);
  }

  public boolean getWidgetShowQuotaDataUsed()
  {
    return storage.getBoolean(K_WIDGET_SHOW_QUOTA_DATA_USED, DEFAULT_WIDGET_SHOW_QUOTA_DATA_USED);
  }

  public boolean getWidgetShowTimeBar()
  {
    return storage.getBoolean(K_WIDGET_SHOW_TIME_BAR, DEFAULT_WIDGET_SHOW_TIME_BAR);
  }

  public boolean getWidgetUseColoredText()
  {
    return storage.getBoolean(K_WIDGET_USE_COLORED_TEXT, DEFAULT_WIDGET_USE_COLORED_TEXT);
  }

  public boolean getWidgetAlertWhenRoaming()
  {
    return storage.getBoolean(K_WIDGET_ALERT_WHEN_ROAMING, DEFAULT_WIDGET_ALERT_WHEN_ROAMING);
  }

  /**
   * saveDefaults stores DEFAULT_LANGUAGE "en", so the device-language fallback is reached only
   * while the key has never been saved.
   */
  public String getLanguage()
  {
    // Falls back to the current device language when not stored
    return storage.getString(K_LANGUAGE, Util.getCurrentLanguageCode(context));
  }

  public int getFirstDayOfWeek()
  {
    // When not stored yet, store the default locale first day of week
    // so further calls return the stored value
    int firstDayOfWeek = storage.getInt(K_FIRST_DAY_OF_WEEK, -1);
    // -1 marks "not stored"; Calendar day-of-week constants run from 1 (SUNDAY) to 7.
    if (firstDayOfWeek == -1)
    {
      firstDayOfWeek = DEFAULT_FIRST_DAY_OF_WEEK;
      // Going through the setter means the first read also calls Util.onFirstDayOfWeekChanged with
      // the default.
      setFirstDayOfWeek(firstDayOfWeek);
    }
    return firstDayOfWeek;
  }

  public void setFirstDayOfWeek(int firstDayOfWeek)
  {
    SharedPreferences.Editor editor = storage.edit();
    editor.putInt(K_FIRST_DAY_OF_WEEK, firstDayOfWeek);
    editor.commit();
    // Runs after the commit, so the new value is already stored when the callback is made.
    Util.onFirstDayOfWeekChanged(firstDayOfWeek);
  }

  public void save(long quota, int quotaPeriodType, int quotaPeriodValue, Calendar quotaStartTime, int warnLevel,
          int pollIntervalId, int notifIconVisibility, boolean notifShouldVibrate, boolean autoDisableMobileNetwork, int autoDisableTechnology,
          int autoDisableQuotaThresholdPct, boolean autoReenableMobileNetwork, boolean apndroidKeepMmsEnabled,
          boolean widgetShowQuotaPercentUsed, boolean widgetShowQuotaDataUsed, boolean widgetUseColoredText,
          boolean widgetAlertWhenRoaming, boolean useOldMobileCountingInterface,
          String language, int firstDayOfWeek, boolean showTimeBar, boolean foregroundService,
          boolean countWimaxAsMobile, boolean showTimeBarWidget)
  {
    // Detect plan period changes
    boolean planPeriodChanged = false;
    // Absent keys read as -1, so on fresh storage with non-negative arguments this test is true.
    // Example: the same type and value with a start time one day later still rewrites all four
    // plan keys.
    if (   storage.getInt(K_PLAN_PERIOD_TYPE, -1) != quotaPeriodType
        || storage.getInt(K_PLAN_PERIOD_VALUE, -1) != quotaPeriodValue
        || storage.getLong(K_PLAN_CURRENT_START_TIME, -1) != quotaStartTime.getTimeInMillis())
    {
      planPeriodChanged = true;
    }

      // When the period is unchanged, the stored month start day and start time are kept. A month
      // start day set earlier through setPlanPeriodMonthStartDay therefore survives a save that
      // edits only other settings.
      SharedPreferences.Editor editor = storage.edit();
      editor.putLong(K_QUOTA, quota);
      if (planPeriodChanged)
      {
          // Save new plan period info
          editor.putInt(K_PLAN_PERIOD_TYPE, quotaPeriodType);
          editor.putInt(K_PLAN_PERIOD_VALUE, quotaPeriodValue);
          // Example: a monthly plan starting on the 15th stores 15; a weekly or daily plan stores
          // 1.
          editor.putInt(K_PLAN_PERIOD_MONTH_START_DAY, quotaPeriodType == QPT_MONTH ? quotaStartTime.get(Calendar.DAY_OF_MONTH) : 1);
          editor.putLong(K_PLAN_CURRENT_START_TIME, quotaStartTime.getTimeInMillis());
      }
      editor.putInt(K_WARN_LEVEL, warnLevel);
      editor.putInt(K_POLL_INTERVAL_ID, pollIntervalId);
      editor.putInt(K_NOTIF_VISIBILITY, notifIconVisibility);
      editor.putBoolean(K_NOTIF_SHOULD_VIBRATE, notifShouldVibrate);
      editor.putBoolean(K_AUTO_DISABLE_MOBILE_NETWORK, autoDisableMobileNetwork);
      editor.putInt(K_AUTO_DISABLE_TECHNOLOGY, autoDisableTechnology);
      editor.putInt(K_AUTO_DISABLE_QUOTA_THRESHOLD_PCT, autoDisableQuotaThresholdPct);
      editor.putBoolean(K_AUTO_REENABLE_MOBILE_NETWORK, autoReenableMobileNetwork);
      editor.putBoolean(K_APNDROID_KEEP_MMS_ENABLED, apndroidKeepMmsEnabled);
      editor.putBoolean(K_WIDGET_SHOW_QUOTA_PERCENT_USED, widgetShowQuotaPercentUsed);
      editor.putBoolean(K_WIDGET_SHOW_QUOTA_DATA_USED, widgetShowQuotaDataUsed);
      // The last parameter, showTimeBarWidget, feeds this key; saveDefaults passes
      // DEFAULT_WIDGET_SHOW_TIME_BAR in that position.
      editor.putBoolean(K_WIDGET_SHOW_TIME_BAR, showTimeBarWidget);
      editor.putBoolean(K_WIDGET_USE_COLORED_TEXT, widgetUseColoredText);
      editor.putBoolean(K_WIDGET_ALERT_WHEN_ROAMING, widgetAlertWhenRoaming);
      editor.putString(K_LANGUAGE, language);
      // Written directly, so unlike setFirstDayOfWeek this does not call
      // Util.onFirstDayOfWeekChanged.
      editor.putInt(K_FIRST_DAY_OF_WEEK, firstDayOfWeek);
      editor.putBoolean(K_SHOW_TIME_BAR, showTimeBar);
      editor.putBoolean(K_USE_OLD_MOBILE_COUNTING_INTERFACE, useOldMobileCountingInterface);
      editor.putBoolean(K_FOREGROUND_SERVICE, foregroundService);
      editor.putBoolean(K_COUNT_WIMAX_AS_MOBILE, countWimaxAsMobile);
      // All keys go in one commit, so every setting lands together.
      editor.commit();

    if (Log.isLoggable(TAG, Log.DEBUG))
    {
      Log.d(TAG, "Saved Settings to storage");
    }

  }

  /**
   * Leaves K_JUST_INSTALLED and K_LAST_INSTALLED_VERSION untouched, so restoring defaults does not
   * reset initial setup or version state.
   */
  public void saveDefaults()
  {
    // Argument order must match save's parameter list exactly; many adjacent parameters share a
    // type, so a swap still compiles.
    save(
                DEFAULT_QUOTA, DEFAULT_PLAN_PERIOD_TYPE, DEFAULT_PLAN_PERIOD_VALUE,
                DEFAULT_PLAN_CURRENT_START_DATE, DEFAULT_WARN_LEVEL, DEFAULT_POLL_INTERVAL_ID,
                DEFAULT_NOTIF_VISIBILITY, DEFAULT_NOTIF_SHOULD_VIBRATE, DEFAULT_AUTO_DISABLE_MOBILE_NETWORK, DEFAULT_AUTO_DISABLE_TECHNOLOGY,
                DEFAULT_AUTO_DISABLE_QUOTA_THRESHOLD_PCT, DEFAULT_AUTO_REENABLE_MOBILE_NETWORK,
                DEFAULT_APNDROID_KEEP_MMS_ENABLED, DEFAULT_WIDGET_SHOW_QUOTA_PERCENT_USED, DEFAULT_WIDGET_SHOW_QUOTA_DATA_USED,
                DEFAULT_WIDGET_USE_COLORED_TEXT, DEFAULT_WIDGET_ALERT_WHEN_ROAMING,
                DEFAULT_USE_OLD_MOBILE_COUNTING_INTERFACE,
                DEFAULT_LANGUAGE, DEFAULT_FIRST_DAY_OF_WEEK,
                DEFAULT_SHOW_TIME_BAR, DEFAULT_FOREGROUND_SERVICE,
                DEFAULT_COUNT_WIMAX_AS_MOBILE, DEFAULT_WIDGET_SHOW_TIME_BAR);
  }

}
