/*
 * Builds a CounterHistory for a given Android context through one method.
 */
package net.cyronor.android.g3watchdog.history;

import android.content.Context;

public interface HistoryFactory {
	
	CounterHistory createHistory(Context context);

}
