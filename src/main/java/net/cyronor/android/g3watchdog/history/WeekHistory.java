package net.cyronor.android.g3watchdog.history;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;

/**
 * Week data counters history handling.
 */
public final class WeekHistory extends CounterHistory {

	
	/**
	 * Construct a WeekHistory, reading past values from app named
	 * "WEEK_COUNTERS" preference store.
	 */
	public WeekHistory(Context context) {
		// Stored in WEEK_COUNTERS.
		super(context, "week", "WEEK_COUNTERS");
	}
	
	
	/** Store current week's values in storage (using week's start date obtained
	 * from the date store as storage key). */
	public synchronized void storeWeekCounters(
			long localRx, long localTx,	long wifiRx, long wifiTx, 
			long roamingRx, long roamingTx) {
		// The key is the week start date from the date store, so all days of a week update one
		// entry. A null date stores nothing.
		Calendar startCal = storageService.getDate("weekStartDateMs");
		if (startCal != null) {
			saveCounters(startCal, localRx, localTx, wifiRx, wifiTx, 
					roamingRx, roamingTx);
		}
	}


	@Override
	protected boolean isCurrentPeriod(Calendar cal) {		
		// A week history entry is keyed by its start date, so it is the current period if its
		// date is the current week's start date from the date store
		Calendar startCal = storageService.getDate("weekStartDateMs");
		
		return startCal != null && cal.get(Calendar.YEAR) == startCal.get(Calendar.YEAR) &&
			   cal.get(Calendar.DAY_OF_YEAR) == startCal.get(Calendar.DAY_OF_YEAR);
	}
	
	
	/** Need so send an Intent informing UI of updated current week counters */
	@Override
	protected synchronized void broadcastCounters(NetworkType type,
			long rxValue, long txValue) {
		// A week import also refreshes the month counters of the same type, but not the day ones.
		String[] actions;
		switch (type) {
		case LOCAL:
			actions = new String[] {
					"net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_WEEK_CTRS",
					"net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_MONTH_CTRS"
			};
			break;
		case WIFI:
			actions = new String[] {
					"net.cyronor.android.g3watchdog.ACTION_SET_WIFI_WEEK_CTRS",
					"net.cyronor.android.g3watchdog.ACTION_SET_WIFI_MONTH_CTRS"
			};
			break;
		case ROAMING:
			actions = new String[] {
					"net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_WEEK_CTRS",
					"net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_MONTH_CTRS"
			};
			break;
		default:
			// Unknown type: no actions, so nothing is sent.
			actions = new String[] {};
			break;		
		}
		
		for (String action : actions) {
		    Intent intent = new Intent(action);
		    // setPackage limits delivery to this app's own receivers.
		    intent.setPackage(context.getPackageName());
		    intent.putExtra("rxValue", rxValue);
		    intent.putExtra("txValue", txValue);
		    context.sendBroadcast(intent);	
		}
	}


	@Override
	public Calendar currentPeriod() {
		// Today, so removeFuturePeriods keeps the week start key and everything up to today.
		return Calendar.getInstance();
	}
}
