/*
 * Restores usage data from a backup file off the UI thread while an hourglass is shown. The
 * restore holds the service's monitor lock, so it cannot interleave with other code that takes
 * that lock. On success the network monitor reloads its counters and a database-restored broadcast
 * is sent. One second later RestoreRefreshTask asks the activity to refresh.
 */
package net.cyronor.android.g3watchdog.report;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.util.Calendar;

import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.util.Result;
import net.cyronor.android.g3watchdog.util.Util;

final class RestoreTask extends AsyncTask {
    final UsageReportActivity activity;
    final File file;
    final Calendar calendar;

    RestoreTask(UsageReportActivity activity, File file,
        Calendar calendar) {
        this.activity = activity;
        this.file = file;
        this.calendar = calendar;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return queryUsage();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Result r = (Result) result;
        Util.dismissHourGlass();
        // The message is shortened with Util.abbreviate before display, and it is shown whether or
        // not the restore succeeded.
        String message = Util.abbreviate(r.message);
        Util.showDialog(activity, message, new Object[0]);
        if (r.success) {
            NetworkMonitor monitor = NetworkMonitor.getInstance();
            monitor.reloadCounters();
            Intent broadcastIntent = new Intent("net.cyronor.android.g3watchdog.ACTION_DATABASE_RESTORED");
            activity.sendBroadcast(broadcastIntent);
            Handler handler = new Handler();
            Runnable refresh = new RestoreRefreshTask(this);
            // The Handler is bound to the thread running onPostExecute, which is the UI thread, so
            // the refresh runs there after the delay.
            handler.postDelayed(refresh, 1000L);
        }
    }

    @Override
    protected final void onPreExecute() {
        Util.showHourGlass(activity);
    }

    private Result queryUsage() {
        synchronized (NetMonitorService.getMonitorLock()) {
            File target = file;
            Calendar date = calendar;
            Result result = activity.backupManager.restoreBackup(target, date);
            return result;
        }
    }
}
