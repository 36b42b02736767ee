/*
 * Day-keyed counter history stored in the DAY_COUNTERS preferences. Today's rx and tx are stored
 * and read under today's date, and after a CSV import the row for today is pushed out as live
 * counters.
 */
package net.cyronor.android.g3watchdog.history;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DayCountersHistory extends CountersHistory
{	
	private static final String COUNTER_TYPE = "day";
  private static final String STORE_ID = "DAY_COUNTERS";
	
	public DayCountersHistory(Context context)
	{
		super(context, COUNTER_TYPE, STORE_ID);
	}

	public void storeTodaysCounters(long rx, long tx) {
	  storeCounters(new GregorianCalendar(), rx, tx);
	}

	public PeriodCounters getTodaysCounters() {  
	  return getCounters(new GregorianCalendar());
	}
	
	
  @Override
  protected boolean isCurrentPeriod(Calendar date)
  {
    // Compares year and day of year rather than whole timestamps, so the midnight Calendar from
    // parseDate still matches today at any hour.
    Calendar today = Calendar.getInstance();
    return date.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
  }
  
  
  @Override
  protected void setCurrentPeriodLiveCounters(long rx, long tx) 
  {
    // Imported day counters seed the day, week and month live counters alike, one broadcast each
    // carrying rxValue and txValue.
    String actions[] = {
      "net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_DAY_CTRS",
      "net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_WEEK_CTRS",
      "net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_MONTH_CTRS"
    };

    for (String action : actions) {
      Intent intent = new Intent(action);
      intent.putExtra("rxValue", rx);
      intent.putExtra("txValue", tx);
      context.sendBroadcast(intent);
    }
  }
}
