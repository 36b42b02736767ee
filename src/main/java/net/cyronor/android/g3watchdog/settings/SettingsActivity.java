package net.cyronor.android.g3watchdog.settings;

import android.app.Activity;

/**
 * The settings screen.
 */
public class SettingsActivity extends Activity {

	/**
	 * Poll interval (ms) per pollIntervalId: the settings screen's poll-interval
	 * choices (10 s, 1 min, 5 min, 15 min).
	 */
	private static final long[] POLL_INTERVALS_MS = { 10000L, 60000L, 300000L, 900000L };

	/**
	 * Get the monitor thread poll interval for a poll interval setting id.
	 * 
	 * @param pollIntervalId
	 *            the pollIntervalId setting (default 1)
	 * @return the poll interval in ms
	 */
	public static long getPollIntervalMillis(int pollIntervalId) {
		return POLL_INTERVALS_MS[pollIntervalId];
	}
}
