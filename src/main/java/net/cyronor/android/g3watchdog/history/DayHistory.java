package net.cyronor.android.g3watchdog.history;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;

/**
 * Day data counters history handling.
 */
public final class DayHistory extends CounterHistory {

	
	/**
	 * Construct a DayCounterHistory, reading past values from app named
	 * "DAY_COUNTERS" preference store.
	 */
	public DayHistory(Context context) {
		// Stored in DAY_COUNTERS, keyed by each day's date.
		super(context, "day", "DAY_COUNTERS");
	}
	
	
	/** Store current day's values in storage.
	 * @param localRx  received bytes for local
	 * @param localTx  transmitted bytes for local
	 * @param wifiRx  received bytes for WiFi
	 * @param wifiTx  transmitted bytes for WiFi
	 * @param roamingRx  received bytes for Roaming
	 * @param roamingTx  transmitted bytes for Roaming
	 */
	public synchronized void storeTodayCounters(
			long localRx, long localTx,
			long wifiRx, long wifiTx,
			long roamingRx, long roamingTx) {
		// synchronized, so concurrent saves of today's values on one instance run one at a time.
		try {
			saveCounters(Calendar.getInstance(),
					localRx, localTx, wifiRx, wifiTx, roamingRx, roamingTx);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// Known issue on Android 4.2.2 (API 17), so ignore it there
			if (SdkFlags.sdkInt == Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Log.w(logTag, "ArrayIndexOutOfBoundsException while "
						   + "storing todays counters (Android 4.2.2) => ignored");
			}
			else {
				// On any other API level the exception is rethrown unchanged.
				throw e;
			}
		}
	}


	@Override
	protected boolean isCurrentPeriod(Calendar cal) {		
		// Compares year and day of year only, so the time of day is ignored.
		Calendar todayCal = Calendar.getInstance();
		return cal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR) &&
			   cal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR);
	}
	
	
	/** Need so send an Intent informing UI of updated current day counters */
	@Override
	protected synchronized void broadcastCounters(NetworkType type,
			long rxValue, long txValue) {
		// A day import sets only the day counters of the same type: the week and month counters
		// hold more than the day.
		String[] actions;
		switch (type) {
		case LOCAL:
			actions = new String[] {
					"net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_DAY_CTRS"
			};
			break;
		case WIFI:
			actions = new String[] {
					"net.cyronor.android.g3watchdog.ACTION_SET_WIFI_DAY_CTRS"
			};
			break;
		case ROAMING:
			actions = new String[] {
					"net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_DAY_CTRS"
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
		// Today. removeFuturePeriods keeps today's key and drops any later one.
		return Calendar.getInstance();
	}
}
