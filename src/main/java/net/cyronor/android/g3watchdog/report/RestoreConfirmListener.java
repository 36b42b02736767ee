/*
 * Confirm handler for a restore: on a click it passes the backup file and the start date given
 * when the dialog was built to activity.startRestore.
 */
package net.cyronor.android.g3watchdog.report;

import android.content.DialogInterface;

import java.io.File;
import java.util.Calendar;

final class RestoreConfirmListener implements DialogInterface.OnClickListener {
    final UsageReportActivity activity;
    final File file;
    final Calendar calendar;

    /**
     * The File and the Calendar are stored as given, not copied, so changes made to the Calendar
     * before the click reach startRestore.
     */
    RestoreConfirmListener(UsageReportActivity activity, File file,
        Calendar calendar) {
        this.activity = activity;
        this.file = file;
        this.calendar = calendar;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        File restoreFile = file;
        Calendar restoreFromDate = calendar;
        activity.startRestore(restoreFile, restoreFromDate);
    }
}
