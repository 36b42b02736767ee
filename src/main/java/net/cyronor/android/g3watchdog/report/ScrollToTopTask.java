/*
 * Runnable that moves the held ScrollView to its top edge with fullScroll(View.FOCUS_UP), which
 * also gives focus to the topmost view in the new visible area.
 */
package net.cyronor.android.g3watchdog.report;

import android.view.View;
import android.widget.ScrollView;

final class ScrollToTopTask implements Runnable {
    final UsageReportActivity activity;
    final ScrollView scrollView;

    ScrollToTopTask(UsageReportActivity activity,
        ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        ScrollView view = scrollView;
        view.fullScroll(View.FOCUS_UP);
    }
}
