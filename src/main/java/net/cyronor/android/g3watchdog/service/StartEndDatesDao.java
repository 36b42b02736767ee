/*
 * Persists day, week and month period boundaries as epoch-millisecond longs in one private
 * SharedPreferences file and rebuilds them as GregorianCalendars on load. Each store method writes
 * a start/end pair through one editor and commits it, so both values of a period are saved
 * together. Each load reads one key through loadDate, which returns null until that period has
 * been stored, or after clearStorage.
 */
package net.cyronor.android.g3watchdog.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * DAO for all start/end dates {@link Calendar}s used by {@link NetMonitorService}.
 * DB not needed: we just serialize these {@link Calendar}s to a {@link SharedPreferences}.
 */
public class StartEndDatesDao {
	/**
	 * Name of the preferences file; renaming it leaves previously stored dates unreachable.
	 */
	private static final String START_END_DATES_STORE_ID = "START_END_DATES";
	
	private static final String K_DAY_START_DATE_MS = "dayStartDateMs";
	private static final String K_DAY_END_DATE_MS = "dayEndDateMs";
	private static final String K_WEEK_START_DATE_MS = "weekStartDateMs";
	private static final String K_WEEK_END_DATE_MS = "weekEndDateMs";
	private static final String K_MONTH_START_DATE_MS = "monthStartDateMs";
	private static final String K_MONTH_END_DATE_MS = "monthEndDateMs";
	
	public SharedPreferences storage;
		
	public StartEndDatesDao(Context context) {
		super();
		// MODE_PRIVATE limits the file to this app, and every instance opening this name shares
		// the same stored values.
		storage = context.getSharedPreferences(START_END_DATES_STORE_ID, Context.MODE_PRIVATE);
	}

	//=======================================================================
	// Day dates
	//=======================================================================

	public void storeDayStartEndDates(Calendar dayStartDate, Calendar dayEndDate) {
		SharedPreferences.Editor editor = storage.edit();			
		editor.putLong(K_DAY_START_DATE_MS, dayStartDate.getTimeInMillis());
		editor.putLong(K_DAY_END_DATE_MS, dayEndDate.getTimeInMillis());
		// commit() writes synchronously, so the dates are saved before this method returns.
		editor.commit();
	}

	public Calendar loadDayStartDate() {
		return loadDate(K_DAY_START_DATE_MS);
	}
	public Calendar loadDayEndDate() {
		return loadDate(K_DAY_END_DATE_MS);
	}
	
	//=======================================================================
	// Week dates
	//=======================================================================

	public void storeWeekStartEndDates(Calendar weekStartDate, Calendar weekEndDate) {
		SharedPreferences.Editor editor = storage.edit();			
		editor.putLong(K_WEEK_START_DATE_MS, weekStartDate.getTimeInMillis());
		editor.putLong(K_WEEK_END_DATE_MS, weekEndDate.getTimeInMillis());
		editor.commit();
	}
	
	public Calendar loadWeekStartDate() {
		return loadDate(K_WEEK_START_DATE_MS);
	}
	public Calendar loadWeekEndDate() {
		return loadDate(K_WEEK_END_DATE_MS);
	}
	
	//=======================================================================
	// Month dates
	//=======================================================================
	
	public void storeMonthStartEndDates(Calendar monthStartDate, Calendar monthEndDate) {
		SharedPreferences.Editor editor = storage.edit();			
		editor.putLong(K_MONTH_START_DATE_MS, monthStartDate.getTimeInMillis());
		editor.putLong(K_MONTH_END_DATE_MS, monthEndDate.getTimeInMillis());
		editor.commit();
	}
	
	public Calendar loadMonthStartDate() {
		return loadDate(K_MONTH_START_DATE_MS);
	}
	public Calendar loadMonthEndDate() {
		return loadDate(K_MONTH_END_DATE_MS);
	}
	
	/**
	 * Removes all stored dates
	 */
	public void clearStorage() {
		// Removes every key in the file, so all six load methods then return null.
		storage.edit().clear().commit();
	}
	
	private Calendar loadDate(String dateMsKey) {
		Calendar date;
		// -1 marks a missing key; a stored instant of exactly -1 ms would also be read back as
		// null.
		long v = storage.getLong(dateMsKey, -1L);
		if (v == -1L) {
			date = null;
		} else {
			// Only the instant is restored; the new calendar takes the device's default time zone,
			// not the zone of the calendar that was stored.
			date = new GregorianCalendar();
			date.setTimeInMillis(v);
		}
		return date;
	}
}
