package net.cyronor.android.g3watchdog.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.cyronor.android.g3watchdog.util.Util;

/**
 * Receiver that ends a counter action.
 */
final class CounterActionResultReceiver extends BroadcastReceiver {
    final UsageReportActivity activity;
    final int messageId;

    CounterActionResultReceiver(UsageReportActivity activity, int messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The hourglass is dismissed in every case. The toast appears only for result code -1,
        // which is Activity.RESULT_OK.
        Util.dismissHourGlass();
        if (getResultCode() == -1) {
            int okId = messageId;
            Util.showToastResource(activity, okId, 1000L);
        }
    }
}
