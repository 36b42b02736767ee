package net.cyronor.android.g3watchdog.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Retrieves dates from a persistence store.
 */
public final class StartEndDateStore {

	public SharedPreferences prefs;

	@SuppressWarnings("deprecation")
	public StartEndDateStore(Context context) {
		prefs = context.getSharedPreferences("START_END_DATES", Context.MODE_PRIVATE);
	}

	/**
	 * Returns a {@link Calendar} object from start-end period cached data, or null if
	 * preference key not found.
	 * @param keyName the prefs key to read
	 */
	public Calendar getDate(String keyName) {
		// -1 marks a missing key, so a stored value of exactly -1 (1 ms before the epoch) also
		// reads as null.
		long longVal = prefs.getLong(keyName, -1);
		if (longVal == -1)
			return null;
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(longVal);
		return calendar;
	}
}
