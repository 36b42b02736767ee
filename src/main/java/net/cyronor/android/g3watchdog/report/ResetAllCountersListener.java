/*
 * Handles confirmation of the reset-all dialog. It logs the click and has the activity's static
 * runCounterAction helper dispatch the reset-all-counters action with two zero values and the
 * countersReset string resource.
 */
package net.cyronor.android.g3watchdog.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.util.Analytics;

final class ResetAllCountersListener implements DialogInterface.OnClickListener {
    final UsageReportActivity activity;

    ResetAllCountersListener(UsageReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        Analytics.logClick(activity, "Reset All Counters");
        UsageReportActivity.runCounterAction(activity,
                "net.cyronor.android.g3watchdog.ACTION_RESET_ALL_CTRS",
                0L, 0L, R.string.countersReset);
    }
}
