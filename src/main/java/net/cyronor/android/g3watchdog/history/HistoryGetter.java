/*
 * Supplies the CountersHistory to use for a given Android context.
 */
package net.cyronor.android.g3watchdog.history;

import android.content.Context;

public interface HistoryGetter
{
	public CountersHistory getHistory(Context context);
}
