package net.cyronor.android.g3watchdog.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdog.AlertParamsListener;
import net.cyronor.android.g3watchdog.ParamsManager;
import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.appusage.AppUsageManager;
import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Periodically determines the app that is currently in front and reports
 * its sessions to the registered {@link AppStateListener}s, either by polling
 * running tasks/processes or through Android's usage stats.
 */
public class AppWatcher implements Runnable, DayDataSource.DayDataListener,
   ParamsManager.ParamsUpdateListener   
{
   private static final String TAG = "3gw." + AppWatcher.class.getSimpleName();
   
   /** Interval between two checks when polling running tasks/processes, 
    *  in milliseconds. */
   private long pollingIntervalMs;
   /** Interval between two checks when using Android's usage stats, 
    *  in milliseconds. */
   private long usageStatsIntervalMs;
   /** Minimum elapsed time since the previous check for a check to be 
    *  performed, in milliseconds (unless the sleep was interrupted). */
   private long minSignificantIntervalMs;

   /** The global instance.*/
   private static AppWatcher instance = null;
   
   /** Whether Android's UsageStats API is to be used (null while not yet 
    *  determined). */
   private static Boolean usageStatsAvailable = null;
   /** On Lollipop: whether usage stats must be used, as stored in the 
    *  tech params (null while not yet determined). */
   private static Boolean mustUseUsageStats = null;
   /** UID of this app (-1 if not yet known). */
   private static int ownUid = -1;
   /** On Lollipop: number of checks done while screen is on and the 
    *  foreground UID is this app's own. After 180 of them, we decide 
    *  to use usage stats. */
   private static int screenOnCount = 0;
   
   /** Private locks. */
   private static Object sessionLock = new Object();
   private static Object usageLock = new Object();
   
   private AlertParamsListener settings;
   private Thread watcherThread;
   /** UID of app whose state was last reported to listeners.*/
   private int lastForegroundUid;
   private List<WeakReference<AppStateListener>> listeners;
   private volatile boolean stopped;
   private PowerManager powerManager;
   private ActivityManager activityManager;
   /** Allows to query for app usage stat events on newer Android versions. */
   private UsageStatsAdapter sessionTracker;
   private DayDataSource dayDataSource;
   private int lastLoggedSessionInfoMethod;
   
   /** Application context, NOT an Activity context (which causes leaks). */
   private Context appContext;
   
   /**
    * Returns null while the running-tasks probe throws SecurityException; instance then stays
    * null, so each later call tries again.
    */
   public static synchronized AppWatcher getInstance(Context context, 
      ParamsManager paramsManager, DayDataSource dayDataSource)
   {
      if (instance == null)
      {
         try
         {
            instance = new AppWatcher(context, paramsManager, dayDataSource);
         }
         catch (SecurityException ex)
         {
            if (Log.isLoggable(TAG, Log.WARN))
               Log.w(TAG, String.format(
                     "Can't get running tasks (%s) => visited time feature disabled.", ex));
            
            // Recorded so crash reports show that running tasks could not be read.
            Crashlytics.setString("MayGetRunningTasks", "false");
            
            return null;
         }
      }
      return instance;
   }

   private AppWatcher(Context context, ParamsManager paramsManager,
         DayDataSource dayDataSource)
   {
      appContext = context.getApplicationContext();
      lastLoggedSessionInfoMethod = -1;

      activityManager = (ActivityManager)context
            .getSystemService(Context.ACTIVITY_SERVICE);
      
      if (ownUid == -1)
      {
         ownUid = AppUsageManager.getInstance(context).getOwnUid();
      }
      // Only the polling modes (-1, -2) need getRunningTasks(), so only they probe the permission
      // here.
      int mode = getUsageMode(context);
      if (mode == -1 || mode == -2)
      {
         try
         {
            // If we don't have permission to fetch running tasks, we'll 
            // find out only by making an actual attempt...
            activityManager.getRunningTasks(1);
         }
         catch (SecurityException ex)
         {
            // Rethrown so getInstance() can return null; any other failure is logged and
            // construction goes on.
            throw ex; // caller will set an Analytics key
         }
         catch (Exception ex)
         {
            if (Log.isLoggable(TAG, Log.WARN))
               Log.w(TAG, String.format(
                     "checkPermToGetRunningTasks: can't get running tasks: %s", ex));
         }
      }

      if (paramsManager != null)
      {
         settings = new AlertParamsListener(paramsManager);
         // Init intervals
         reloadIntervals();

         paramsManager.addUpdateListener(this);
      }
      else
      {
         settings = null;

         // Fallback when there are no params: 5000 ms while polling, 60000 ms with usage stats, 10
         // ms minimum between checks.
         setIntervals(5, 60, 10L);
      }

      this.powerManager = (PowerManager)context
            .getSystemService(Context.POWER_SERVICE);
      watcherThread = null;
      lastForegroundUid = 0;
      listeners = new ArrayList<WeakReference<AppStateListener>>();

      // Initialise usage stats monitoring
      if (mustUseUsageStats == null)
         mustUseUsageStats = readUsageStatsFlag(context);
      this.dayDataSource = dayDataSource;
      
      // If SDK supports UsageStatsManager, let's also start tracker!
      if (UsageStatsAdapter.isSupported())
      {
         // Needs dayDataSource to be non-null whenever usage stats are supported.
         createSessionTracker(dayDataSource.getCurrentDayData());
         // To restart it on new days
         dayDataSource.registerListener(this);
      }
      else
         sessionTracker = null;

      startWatcherThread();
   }
   
   /**
    * The window runs from the start of the day to the start of the next day. A positive
    * lastProcessedAppStatsEventTimeMs moves the start forward so events are not reported twice.
    */
   private void createSessionTracker(DayData dayData)
   {
      // Tracks from the day start (or the last processed event) up to 
      // the start of the next day
      long startTime = dayData.date.getTimeInMillis();
      long endTime = Util.nextDayStart(
            Util.toCalendar(startTime)).getTimeInMillis();

      // Start right after the last processed time if any
      long processedUpTo = dayData.lastProcessedAppStatsEventTimeMs;
      if (processedUpTo > 0L)
         startTime = processedUpTo + 1;

      // run() calls processEvents() under the same lock, so a tracker is never swapped while it is
      // in use.
      synchronized (sessionLock)
      {
         sessionTracker = new UsageStatsAdapter(appContext, startTime, endTime);
      }
   }

   private void setIntervals(int pollingSecs, int usageStatsSecs, long minDeltaMs)
   {
      pollingIntervalMs = (long)pollingSecs * 1000L;
      usageStatsIntervalMs = (long)usageStatsSecs * 1000L;
      minSignificantIntervalMs = minDeltaMs;
   }
   
   private void reloadIntervals()
   {
      assert (settings != null);
      setIntervals( 
         settings.params.getIntParam("alix.aw.checkIntervalPlSecs"),
         settings.params.getIntParam("alix.aw.checkIntervalAusSecs"),
         Long.valueOf(settings.params.getRequiredParam("alix.aw.minSignificantCheckIntervalMs")));
   }
   
   /** Returns the API mode to be used: 1 if usage stats are used and 
    *  accessible, 0 if usage stats are used but not accessible, -1 if 
    *  running tasks/processes are polled, -2 if it can't be known yet.
    */
   public static int getUsageMode(Context context)
   {
      // Once set, the result is cached for the life of the process. Returning -2 leaves it unset,
      // so the next call decides again.
      if (usageStatsAvailable == null)
      {
         if (SdkFlags.sdkInt >= Build.VERSION_CODES.M) // Android Marshmallow (6.0)
         {
            usageStatsAvailable = true;
         }
         else if (SdkFlags.sdkInt >= Build.VERSION_CODES.LOLLIPOP) // Android Lollipop (5.0)
         {
            Boolean mustUse = mustUseUsageStats;

            // On Lollipop the choice is made by watching getRunningAppProcesses(). If that only
            // ever shows this app's own UID, it cannot see other apps, so usage stats are used
            // instead.
            if (mustUse == null)
            {
               PowerManager powerManager = (PowerManager)context
                     .getSystemService(Context.POWER_SERVICE);
               // Only do this when screen is ON
               if (!powerManager.isScreenOn())
                  return -2;
               
               ActivityManager activityManager = (ActivityManager)context
                     .getSystemService(Context.ACTIVITY_SERVICE);
   
               // Check what ActivityManager.getRunningAppProcesses() returns
               int visitedUid = AppWatcher.getForegroundUid(activityManager);
   
               // Only this app's own UID during the first 180 calls 
               // => use usage stats
               if (visitedUid != 0)
               {
                  if (ownUid != -1 && visitedUid != ownUid) // not app's own UID => don't use stats
                  {
                     mustUseUsageStats = false;
                  }
                  else if (++screenOnCount >= 180)
                  {
                     mustUseUsageStats = true;
                  }
                  // Not enough calls yet to take the right decision
                  else
                     return -2;
               }
               else
                  mustUseUsageStats = true;
               
               // Store result
               mustUse = mustUseUsageStats;
               // The decision is stored so later processes skip the 180-check learning phase.
               synchronized (usageLock)
               {
                  String key = usageStatsKey();
                  if (mustUse != null)
                     TechParams.putBoolean(context, key, mustUse);
                  else
                     TechParams.remove(context, key);
               }
            }

            if (mustUse == null)
               return -2;
            else
               usageStatsAvailable = mustUse;
         }
         else
            usageStatsAvailable = false;
      }
      
      // We'll now know the mode for sure
      return usageStatsAvailable ?
            (UsageStatsAdapter.hasUsageStatsPermission(context) ? 1 : 0) : -1;
  }
   
   public static boolean isTrackingEnabled(Context context)
   {
      // Only mode 0 (usage stats required but permission missing) counts as disabled. Mode -2
      // counts as enabled.
      return getUsageMode(context) != 0;
   }
   
   /**
    * Returns null when nothing is stored yet, which lets getUsageMode() run its Lollipop
    * detection.
    */
   private static Boolean readUsageStatsFlag(Context context)
   {
      synchronized (usageLock)
      {
         String key = usageStatsKey();
         if (TechParams.contains(context, key))
            return TechParams.getBoolean(context, key, false);
         else
            return null;
      }
   }

   /** Key of the stored "must use usage stats" flag, specific to the 
    *  device model and SDK level. */
   private static String usageStatsKey()
   {
      // Spaces in the model name become underscores, so model "X Y" at SDK 22 gives
      // "mustUseAndroidUsageStatsOnLollipop:X_Y:22".
      return String.format("mustUseAndroidUsageStatsOnLollipop:%s:%d",
         android.os.Build.MODEL.replace(" ", "_"), SdkFlags.sdkInt);
   }
   
   /**
    * Returns false when the same instance (compared by identity) is already registered. Only weak
    * references are kept, so callers must hold their own reference.
    */
   public final boolean addListener(AppStateListener listener)
   {
      pruneListeners();
      
      synchronized (listeners)
      {
         // Avoid adding the same more than once
         for (WeakReference<AppStateListener> lref : listeners)
            if (lref.get() == listener)
               return false;
         listeners.add(new WeakReference<AppStateListener>(listener));
         return true;
      }
   }
   
   private void pruneListeners()
   {
      // Prune automatically for refs that are now null
      synchronized (listeners)
      {
         for (Iterator<WeakReference<AppStateListener>> it = listeners.iterator(); 
            it.hasNext(); )
         {
            WeakReference<AppStateListener> wr = it.next();
            if (wr.get() == null)
               it.remove();
         }
      }
   }
   
   @Override
   public void run()
   {
      if (Log.isLoggable(TAG, Log.INFO))
         Log.i(TAG, String.format("App watcher thread started, pid=%d, tid=%d", 
            Process.myPid(), Process.myTid()));
      
      /** Indicates how long the thread sleeps between two checks, 
       *  in milliseconds. */
      long sleepIntervalMs = Math.min(usageStatsIntervalMs, pollingIntervalMs);
      long loopStartMs = SystemClock.uptimeMillis();
      
      // Set when the sleep was interrupted, to force a check
      boolean checkAtOnce = false;
      boolean wasScreenOff = false;
      while (!stopped)
      {
         final long loopTime = SystemClock.uptimeMillis();
         // Time since the previous iteration started, so it covers both the sleep and the previous
         // check.
         long delta = loopTime - loopStartMs;

         // For example, with a 5000 ms interval any delta above 50000 ms, or below 0, is dropped
         // and not credited to any app.
         if (delta < 0 || delta > sleepIntervalMs * 10)
         {
            if (Log.isLoggable(TAG, Log.WARN))
               Log.w(TAG, String.format("Abnormal elapsed time (%s ms), system clock jump? => ignored", delta));
         }
         else if (checkAtOnce || delta >= minSignificantIntervalMs)
         {
            int mode = getUsageMode(appContext);
            int sessionInfoMethod;
            if (mode == 1) // usage stats, accessible
            {
               sleepIntervalMs = usageStatsIntervalMs;
               synchronized (sessionLock)
               {
                  // processEvents() also receives listeners in this mode; the delta computed here
                  // is not used.
                  sessionTracker.processEvents(listeners);
               }
               sessionInfoMethod = DayData.AppSessionInfoMethod.USAGE_STATS;
            }
            else if (mode != -1 && mode != -2) // usage stats, not accessible
            {
               sleepIntervalMs = usageStatsIntervalMs;
               sessionInfoMethod = DayData.AppSessionInfoMethod.USAGE_STATS_DENIED;
            }
            else
            {
               sleepIntervalMs = pollingIntervalMs;
               boolean screenOn = this.powerManager.isScreenOn();
               if (screenOn)
               {
                  int currentUid;
                  if (SdkFlags.sdkInt < Build.VERSION_CODES.LOLLIPOP)
                     currentUid = getForegroundUidFromTasks();
                  else if (SdkFlags.sdkInt <= Build.VERSION_CODES.LOLLIPOP_MR1)
                     currentUid = getForegroundUid(activityManager);
                  else
                     currentUid = 0;

                  if (currentUid != 0)
                  {
                     // The screen came on at some unknown point during the interval, so only half
                     // of it is credited. For example, 5000 ms becomes 2500.
                     if (wasScreenOff)
                        delta /= 2;

                     boolean changed = currentUid != lastForegroundUid;
                     if (changed && lastForegroundUid != 0)
                        delta /= 2;
                     
                     synchronized (listeners)
                     {
                        boolean danglingRef = false;
                        for (WeakReference<AppStateListener> lref : listeners)
                        {
                           AppStateListener listener = lref.get();
                           // The referent was garbage collected; such entries are removed after
                           // the loop.
                           if (listener == null)
                           {
                              danglingRef = true;
                              continue;
                           }
                           try
                           {
                              // The END_SESSION must be sent before START_SESSION, with the old
                              // UID, which is why lastForegroundUid changes only after these
                              // calls.
                              if (changed && lastForegroundUid != 0)
                                 listener.onAppStateChanged(
                                    lastForegroundUid, 
                                    delta, 
                                    AppStateListener.SessionState.END_SESSION, 0L);
                              listener.onAppStateChanged(
                                 currentUid, 
                                 delta, 
                                 changed ? AppStateListener.SessionState.START_SESSION : 
                                    AppStateListener.SessionState.IN_SESSION,
                                 0L);
                           }
                           catch (Exception ex)
                           {
                              // A failing listener must not stop the others or the watcher thread.
                              if (Log.isLoggable(TAG, Log.DEBUG))
                                 Log.d(TAG, "Unable to invoke app watcher listener's onAppStateChanged() => ignored.");
                           }
                        }
                        if (danglingRef)
                           pruneListeners();
                     }
                     
                     // Update after listener calls
                     if (changed)
                        lastForegroundUid = currentUid;
                  }
               }
               else if (Log.isLoggable(TAG, Log.DEBUG))
                  Log.d(TAG, "Screen is OFF => don't count app time");
               
               // Read on the next check to halve the first screen-on interval.
               wasScreenOff = !screenOn;
               if (mode == -1)
                  sessionInfoMethod = DayData.AppSessionInfoMethod.RUNNING_TASKS;
               else
                  sessionInfoMethod = DayData.AppSessionInfoMethod.UNDETERMINED;
            }
            
            dayDataSource.getCurrentDayData().appSessionInfoMethod = sessionInfoMethod;

            // The value sent to crash reports is one less than the stored method. It is sent only
            // when it changes, and lastLoggedSessionInfoMethod starts at -1.
            sessionInfoMethod--; 
            if (sessionInfoMethod != lastLoggedSessionInfoMethod)
            {
               Crashlytics.setString("Alix.ASIC", Integer.toString(sessionInfoMethod));
               lastLoggedSessionInfoMethod = sessionInfoMethod;
            }
         }

         // Cleared before sleeping so that only an interruption during this sleep forces the next
         // check.
         checkAtOnce = false;
         try
         {
            if (Log.isLoggable(TAG, Log.VERBOSE))
               Log.v(TAG, String.format("will SLEEP %d ms", sleepIntervalMs));
            Thread.sleep(sleepIntervalMs);
         }
         catch (InterruptedException e)
         {
            if (Log.isLoggable(TAG, Log.DEBUG))
               Log.d(TAG, "App watcher thread sleep interrupted");
            
            if (stopped)
               break;
            // Interrupted while still running => check at once
            checkAtOnce = true;
         }
         // The next delta is measured from the start of this iteration.
         loopStartMs = loopTime;
      }

      if (Log.isLoggable(TAG, Log.INFO))
         Log.i(TAG, "App watcher thread stopped.");
   }

   /** Returns the UID of the app owning the top running task, or 0 if it 
    *  can't be determined. */
   private int getForegroundUidFromTasks()
   {
      try
      {
         List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
         // An empty task list or a missing package throws an exception, and the catch below turns
         // it into 0.
         String packageName = tasks.get(0).topActivity.getPackageName();
         PackageManager packageManager = appContext.getPackageManager();
         ApplicationInfo applicationInfo = packageManager.getPackageInfo(packageName, 0).applicationInfo;
         
         return applicationInfo.uid;
      }
      catch (Exception ex)
      {
         // Foreground app unknown => 0
      }
      // UID 0 stands for "unknown" throughout the watcher and is never reported.
      return 0;
   }
   
   /** Returns the UID of the first foreground process, or 0 if none. */
   private static int getForegroundUid(ActivityManager activityManager)
   {
      List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = 
         activityManager.getRunningAppProcesses();
      if (runningAppProcesses != null) 
      {
         for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) 
         {
            // Only the first foreground process is taken, even if several have that importance.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) 
            {
               return appProcess.uid;
            }
         }
      }
      return 0;
   }

   private synchronized boolean startWatcherThread()
   {
      boolean wasAlive = watcherThread != null && watcherThread.isAlive();
      if (!wasAlive)
      {
         watcherThread = new Thread(this);
         watcherThread.setName("3GW App watcher thread");
         // Reset before start() so that the new thread's loop runs.
         stopped = false;
         watcherThread.start(); // actually returns immediately
      }
      // True only when a new thread was started.
      return !wasAlive;
   }
   
   public final synchronized void stopWatcherThread()
   {
      // This wakes the watcher from its sleep. run() leaves the loop only if stopped is true;
      // otherwise it checks at once.
      stopped = true;
      if (watcherThread != null && watcherThread.isAlive())
         watcherThread.interrupt();
   }

   @Override
   public final void onParamsUpdated(Context context, Map<String, String> source,
         Map<String, String> defaults)
   {
      reloadIntervals();
   }
   
   @Override
   public final void onDataChanged(DayData dayData)
   {
      // A new day needs a new tracker window, running from the start of that day to the start of
      // the next.
      createSessionTracker(dayData);
   }
}
