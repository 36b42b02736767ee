/*
 * Click handler for the upgrade offer's decline choice; it keeps the activity only as the context
 * for the analytics call.
 */
package net.cyronor.android.g3watchdog.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdog.util.Analytics;

final class GoProDeclineListener implements DialogInterface.OnClickListener {
    final UsageReportActivity activity;

    GoProDeclineListener(UsageReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        // Declining the upgrade offer only records the choice in analytics.
        Analytics.logClickAction(activity, "Go Pro", "No");
    }
}
