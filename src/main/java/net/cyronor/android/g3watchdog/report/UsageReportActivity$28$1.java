package net.cyronor.android.g3watchdog.report;

/**
 * Delayed runnable that makes the activity send its refresh broadcast.
 */
final class UsageReportActivity$28$1 implements Runnable {
    final UsageReportActivity$28 task;

    UsageReportActivity$28$1(UsageReportActivity$28 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        UsageReportActivity usageReportActivity = task.activity;
        usageReportActivity.sendRefreshBroadcast();
    }
}
