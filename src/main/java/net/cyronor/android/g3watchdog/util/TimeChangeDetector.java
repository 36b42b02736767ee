package net.cyronor.android.g3watchdog.util;

import java.util.Calendar;

public interface TimeChangeDetector {

	/**
	 * Codes 1 and 2 identify the timezone-change and time-set broadcasts handled by the receiver.
	 */
	static final class TimeChangeKind {
		public static final int timezoneChangedAction = 1;  
		public static final int timeSetAction = 2;  
		private static final int[] allActions = new int[] { timezoneChangedAction, timeSetAction, };
	}
	/*
	 * Listener called when the current day changes or when the
	 * time related settings (timezone, date/time) are changed on the device.
	 */
	public static interface TimeChangeListener {		
		/**
		 * In TimeChangeDetectorImpl, both values are start-of-day calendars.
		 */
		public void onDayChanged(Calendar oldDay, Calendar newDay);
		/**
		 * Called for every time or timezone broadcast.
		 */
		public void onTimeChanged();
	}
	

	/*
	 * Adds a listener, held through a weak reference: listeners no longer
	 * referenced elsewhere are dropped.
	 * Returns false if the same listener is already registered.
	 */
	public boolean addListener(TimeChangeListener listener);
	
}
