/*
 * Keeps plan-period counter history in the "QUOTA_COUNTERS" store, keyed by the date the plan
 * service's calendar gives. storePlanCounters saves the six counters under that date, and
 * currentPeriod returns the same calendar, which removeFuturePeriods uses to drop later keys.
 * During CSV import, isCurrentPeriod matches a row to the plan date by year and day of year. For
 * that row, broadcastCounters sends one intent, chosen by network type, to this app's package.
 */
package net.cyronor.android.g3watchdog.history;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.service.CalendarProvider;

/**
 * Plan data counters history handling.
 */
public class PlanHistory extends CounterHistory {
	
	/**
	 * May be null; every use checks it first, so nothing is stored and no period counts as
	 * current.
	 */
	private CalendarProvider planService;
	
	
	/**
	 * Construct a PlanHistory using passed plan service.
	 */
	public PlanHistory(Context context, CalendarProvider planService) {
		super(context, "plan", "QUOTA_COUNTERS");
		this.planService = planService;
	}
	

	public final void storePlanCounters(
			long localRx, long localTx,
			long wifiRx, long wifiTx,
			long roamingRx, long roamingTx) {
		if (planService != null) {
			Calendar planCal = planService.getCalendar();
			if (planCal != null) {
				saveCounters(planCal, localRx, localTx, wifiRx, wifiTx, 
						roamingRx, roamingTx);
			}
		}
	}


	@Override
	protected final boolean isCurrentPeriod(Calendar cal) {		
		// A plan history entry is the current period if its
		// date is the current plan period date
		Calendar planCal = currentPeriod();
		// With no plan date, removeFuturePeriods removes nothing and an import never broadcasts.
		if (planCal == null) {
			return false;
		}
		return cal.get(Calendar.YEAR) == planCal.get(Calendar.YEAR) &&
			   cal.get(Calendar.DAY_OF_YEAR) == planCal.get(Calendar.DAY_OF_YEAR);
	}
	
	
	/** Need so send an Intent informing UI of updated current plan counters */
	@Override
	protected final void broadcastCounters(NetworkType type,
			long rxValue, long txValue) {
		Intent intent;
		switch (type) {
		case LOCAL:
			intent = new Intent("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_PLAN_CTRS");
			break;
		case WIFI:
			intent = new Intent("net.cyronor.android.g3watchdog.ACTION_SET_WIFI_PLAN_CTRS");
			break;
		case ROAMING:
			intent = new Intent("net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_PLAN_CTRS");
			break;
		default:
			intent = new Intent();
			break;
		}
	    intent.setPackage(context.getPackageName());
	    intent.putExtra("rxValue", rxValue);
	    intent.putExtra("txValue", txValue);
	    context.sendBroadcast(intent);		
	}


	@Override
	public final Calendar currentPeriod() {
		return planService != null ? planService.getCalendar() : null;
	}
	
	
}
