/*
 * Handles the dialog button that opens the market page of the pro package, logging the action
 * first.
 */
package net.cyronor.android.g3watchdog.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import net.cyronor.android.g3watchdog.util.Analytics;

final class GoProMarketListener implements DialogInterface.OnClickListener {
    private final UsageReportActivity activity;

    GoProMarketListener(UsageReportActivity activity) {
      this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        Analytics.logClickAction(activity, "Go Pro", "Go Market");
        String str = "market://details?id=net.cyronor.android.g3watchdogpro";
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
        try {
          // If no activity can handle the market: link, the exception is caught and the click has
          // no further effect.
          activity.startActivity(intent);
        } catch (Exception e) {}
    }
}
