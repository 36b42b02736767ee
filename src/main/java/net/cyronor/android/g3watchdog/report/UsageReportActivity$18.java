/*
 * Touch listener that never consumes events: returning false lets the touched view handle each
 * touch as usual.
 */
package net.cyronor.android.g3watchdog.report;

import android.view.MotionEvent;
import android.view.View;

final class UsageReportActivity$18 implements View.OnTouchListener {
    final UsageReportActivity activity;

    UsageReportActivity$18(UsageReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
