/*
 * Receives the broadcast reporting the outcome of a counter action and ends the activity's wait
 * state. On success it shows, as a toast, the message resource given at construction.
 */
package net.cyronor.android.g3watchdog.report;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.cyronor.android.g3watchdog.util.Util;

final class CounterActionResultReceiver extends BroadcastReceiver {
    final UsageReportActivity activity;
    final int messageId;

    CounterActionResultReceiver(UsageReportActivity activity, int messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The hourglass is dismissed in every case. The toast appears only for Activity.RESULT_OK.
        Util.dismissHourGlass();
        if (getResultCode() == Activity.RESULT_OK) {
            int okId = messageId;
            // The toast is requested for 1000 ms through the utility helper.
            Util.showToastResource(activity, okId, 1000L);
        }
    }
}
