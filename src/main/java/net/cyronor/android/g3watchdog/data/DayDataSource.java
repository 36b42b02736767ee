package net.cyronor.android.g3watchdog.data;

/**
 * Provides the data of the current day and tells its listeners when it 
 * changes, for example on a new day.
 */
public interface DayDataSource
{
   interface DayDataListener
   {
      void onDataChanged(DayData dayData);
   }

   DayData getCurrentDayData();

   void registerListener(DayDataListener listener);
}
