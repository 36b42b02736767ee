/*
 * Handles the confirming button of the backup dialog by logging the click and starting the
 * activity's backup with the file held in its pendingBackupFile field.
 */
package net.cyronor.android.g3watchdog.report;

import android.content.DialogInterface;

import net.cyronor.android.g3watchdog.util.Analytics;

final class BackupConfirmListener implements DialogInterface.OnClickListener {
    final UsageReportActivity activity;

    BackupConfirmListener(UsageReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        Analytics.logClick(activity, "Backup Usage");
        activity.startBackup(activity.pendingBackupFile);
    }
}
