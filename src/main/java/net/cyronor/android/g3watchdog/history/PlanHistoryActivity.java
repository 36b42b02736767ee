/*
 * Sets up the shared traffic history screen by plan period: it passes a title, intro and 12 to the
 * superclass, registers itself as callback, and hands itself to its adapter as a QuotaListener
 * that supplies the plan start date.
 */
package net.cyronor.android.g3watchdog.history;

import android.content.Context;

import java.util.Calendar;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.service.QuotaListener;
import net.cyronor.android.g3watchdog.util.TimeUtils;

/**
 * Displays traffic history plan period by plan period.
 * 
 * @see TrafficHistoryActivity
 */
public class PlanHistoryActivity extends TrafficHistoryActivity implements
		HistoryCallback, QuotaListener {
	/** Plan start date, lazily read from the launching intent. */
	private Calendar planStartDate = null;

	public PlanHistoryActivity() {
		super(R.string.quotaHistoryTitle, R.string.quotaHistoryIntro, 12);
		setCallback(this);
	}

	@Override
	public final HistoryAdapter createAdapter(final Context context) {
		// The adapter gets this activity so it can reach getPlanStartDate.
		return new PlanHistoryAdapter(context, this);
	}

	@Override
	public final Calendar getPlanStartDate() {
		// Cached after the first conversion; a missing extra defaults to 0 ms.
		if (planStartDate == null) {
			final long planStartDateMs = getIntent().getLongExtra("3gdog.planStartDateMs", 0L);
			planStartDate = TimeUtils.toCalendar(planStartDateMs);
		}
		return planStartDate;
	}
}
