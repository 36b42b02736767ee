/*
 * Sets up the shared traffic history screen for daily history, passing a title, intro and 31 to
 * the superclass and supplying a day-based adapter.
 */
package net.cyronor.android.g3watchdog.history;

import android.content.Context;

import net.cyronor.android.g3watchdog.R;

/**
 * Displays traffic history day by day.
 */
public class DayHistoryActivity extends TrafficHistoryActivity implements
		HistoryCallback {

	public DayHistoryActivity() {
		super(R.string.dayHistoryTitle, R.string.dayHistoryIntro, 31);
		setCallback(this);
	}

	@Override
	public final HistoryAdapter createAdapter(final Context context) {
		return new DayHistoryAdapter(context);
	}
}
