/*
 * Cancel handler for the restore confirmation: it starts no restore and logs nothing, so the toast
 * is its only effect.
 */
package net.cyronor.android.g3watchdog.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.util.Util;

final class RestoreCancelListener implements DialogInterface.OnClickListener {
    final UsageReportActivity activity;

    RestoreCancelListener(UsageReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        // Cancel button. It only shows the cancelled toast for 500 ms.
        int idToast = R.string.cancelled;
        Util.showToastResource(activity, idToast, 500L);
    }
}
