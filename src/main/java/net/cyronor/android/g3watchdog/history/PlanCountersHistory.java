/*
 * Plan-period counter history stored in the QUOTA_COUNTERS preferences, keyed by the plan start
 * date from the PlanStartDateGetter passed in. Storing, reading and the current-period check ask
 * that getter for the date on every call, so a changed plan start date moves to a new key. After a
 * CSV import the current row is broadcast to this app's package only.
 */
package net.cyronor.android.g3watchdog.history;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import net.cyronor.android.g3watchdog.service.PlanStartDateGetter;

public class PlanCountersHistory extends CountersHistory
{
  private static final String COUNTER_TYPE = "plan";
	private static final String STORE_ID = "QUOTA_COUNTERS";
	private PlanStartDateGetter planStartDateGetter; 

	public PlanCountersHistory(Context context, PlanStartDateGetter planStartDateGetter)
	{
		super(context, COUNTER_TYPE, STORE_ID);
    this.planStartDateGetter = planStartDateGetter;
	}
	
  public void storeCurrentPeriodHistoryCounters(long rx, long tx)
  {
    // Storing is silently skipped when there is no getter or it has no start date yet.
    if (planStartDateGetter != null) {
      Calendar planStartDate = planStartDateGetter.getPlanStartDate();
      if (planStartDate != null) {
        storeCounters(planStartDate, rx, tx);
      }
    }
  }

  public PeriodCounters getCurrentPeriodHistoryCounters()
  {
    assert planStartDateGetter != null;
    return getCounters(planStartDateGetter.getPlanStartDate());
  }
  

  @Override
  protected boolean isCurrentPeriod(Calendar date)
  {
    Calendar planStartDate = planStartDateGetter.getPlanStartDate();
    // With no start date, no imported row counts as current, so the import leaves the live
    // counters untouched.
    return planStartDate != null &&
            date.get(Calendar.YEAR) == planStartDate.get(Calendar.YEAR) &&
            date.get(Calendar.DAY_OF_YEAR) == planStartDate.get(Calendar.DAY_OF_YEAR);
  }
  
  
  @Override
  protected void setCurrentPeriodLiveCounters(long rx, long tx) 
  {
    Intent intent = new Intent("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_PLAN_CTRS");
    intent.putExtra("rxValue", rx);
    intent.putExtra("txValue", tx);
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }
}
