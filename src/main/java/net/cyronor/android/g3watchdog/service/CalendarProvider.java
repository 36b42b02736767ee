package net.cyronor.android.g3watchdog.service;

import java.util.Calendar;

/**
 * Provides {@link Calendar} instances.
 */
public interface CalendarProvider {
	/**
	 * Which instant and time zone the returned Calendar holds is up to the implementation.
	 */
	public Calendar getCalendar();
}
