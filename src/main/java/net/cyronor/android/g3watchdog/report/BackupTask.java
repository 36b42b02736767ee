/*
 * Runs a usage backup off the UI thread. An hourglass is shown first, then the activity's backup
 * manager writes the file. The resulting message is shown in a dialog once the hourglass is
 * dismissed.
 */
package net.cyronor.android.g3watchdog.report;

import android.os.AsyncTask;

import java.io.File;

import net.cyronor.android.g3watchdog.util.Result;
import net.cyronor.android.g3watchdog.util.Util;

final class BackupTask extends AsyncTask {
    final UsageReportActivity activity;

    BackupTask(UsageReportActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] files) {
        // Only the first element is used, so execute must be given a File array with at least one
        // entry or the cast or index fails.
        File file = ((File[]) files)[0];
        return activity.backupManager.writeBackup(file);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Result r = (Result) result;
        Util.dismissHourGlass();
        Util.showDialog(activity, r.message, new Object[0]);
    }

    @Override
    protected final void onPreExecute() {
        Util.showHourGlass(activity);
    }
}
