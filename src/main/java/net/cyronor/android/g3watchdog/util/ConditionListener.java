package net.cyronor.android.g3watchdog.util;

/**
 * OnceTodayExecutor implements this and executes its pending operation as soon as a match is
 * reported.
 */
public interface ConditionListener {
	/**
	 * Callback method called when the conditions are met.
	 */
	void onConditionMatched();
}
