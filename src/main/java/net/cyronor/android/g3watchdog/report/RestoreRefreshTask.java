/*
 * Runnable posted by RestoreTask after a successful restore; when run, it asks the owning activity
 * to broadcast a refresh.
 */
package net.cyronor.android.g3watchdog.report;

final class RestoreRefreshTask implements Runnable {
    final RestoreTask task;

    RestoreRefreshTask(RestoreTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        UsageReportActivity usageReportActivity = task.activity;
        usageReportActivity.sendRefreshBroadcast();
    }
}
