package net.cyronor.android.g3watchdog.data;

import java.util.Calendar;

/**
 * Collected data of one day, as used by the {@link AppWatcher}.
 */
public class DayData
{
   /** How the app sessions of the day are found, valued in 1-based 
    *  consecutive integers. */
   public static final class AppSessionInfoMethod
   {
      public static final int
         USAGE_STATS = 1,
         USAGE_STATS_DENIED = 2,
         RUNNING_TASKS = 3,
         UNDETERMINED = 4;
   }

   /** Start of the day. */
   public Calendar date;
   /** Time of the last usage stats event already processed, in 
    *  milliseconds (0 if none). */
   public long lastProcessedAppStatsEventTimeMs;
   /** One of the {@link AppSessionInfoMethod} values. */
   public int appSessionInfoMethod;
}
