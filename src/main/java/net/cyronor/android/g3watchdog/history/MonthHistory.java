package net.cyronor.android.g3watchdog.history;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;

/**
 * Month data counters history handling.
 */
public final class MonthHistory extends CounterHistory {

	
	/**
	 * Construct a MonthHistory, reading past values from app named
	 * "MONTH_COUNTERS" preference store.
	 */
	public MonthHistory(Context context) {
		// Stored in MONTH_COUNTERS.
		super(context, "month", "MONTH_COUNTERS");
	}
	
	
	/**
	 * Store current month's values in storage (using month's start date obtained
	 * from the date store as storage key). Nothing is stored if no start date
	 * is known.
	 * @param localRx received bytes for local
	 * @param localTx transmitted bytes for local
	 * @param wifiRx received bytes for WiFi
	 * @param wifiTx transmitted bytes for WiFi
	 * @param roamingRx received bytes for Roaming
	 * @param roamingTx transmitted bytes for Roaming
	 */
	public synchronized void storeMonthCounters(
			long localRx, long localTx,
			long wifiRx, long wifiTx,
			long roamingRx, long roamingTx) {
		// The key is the month start date from the date store, not today, so all days of a month
		// update one entry. A null date stores nothing.
		Calendar startCal = storageService.getDate("monthStartDateMs");
		if (startCal != null) {
			saveCounters(startCal, localRx, localTx, wifiRx, wifiTx,
					roamingRx, roamingTx);
		}
	}


	@Override
	protected boolean isCurrentPeriod(Calendar cal) {		
		// A month history entry is keyed by its start date, so it is the current period if its
		// date is the current month's start date from the date store
		Calendar startCal = storageService.getDate("monthStartDateMs");
		
		return startCal != null && cal.get(Calendar.YEAR) == startCal.get(Calendar.YEAR) &&
			   cal.get(Calendar.DAY_OF_YEAR) == startCal.get(Calendar.DAY_OF_YEAR);
	}
	
	
	/** Need so send an Intent informing UI of updated current month counters */
	@Override
	protected synchronized void broadcastCounters(NetworkType type,
			long rxValue, long txValue) {
		Intent intent;
		switch (type) {
		case LOCAL:
			intent = new Intent("net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_MONTH_CTRS");
			break;
		case WIFI:
			intent = new Intent("net.cyronor.android.g3watchdog.ACTION_SET_WIFI_MONTH_CTRS");
			break;
		case ROAMING:
			intent = new Intent("net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_MONTH_CTRS");
			break;
		default:
			// Unknown type sends an intent with no action.
			intent = new Intent();
			break;
		}
	    // setPackage limits delivery to this app's own receivers.
	    intent.setPackage(context.getPackageName());
	    intent.putExtra("rxValue", rxValue);
	    intent.putExtra("txValue", txValue);
	    context.sendBroadcast(intent);		
	}


	@Override
	public Calendar currentPeriod() {
		// Today, so removeFuturePeriods keeps the month start key and everything up to today.
		return Calendar.getInstance();
	}
}
