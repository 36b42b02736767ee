/*
 * Click handler that opens the network-stats permission request with arguments that depend on the
 * Android version.
 */
package net.cyronor.android.g3watchdog.report;

import android.view.View;

import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.net.NetworkStatsAdapter;

/**
 * Shows the NetworkStatsAdapter permission request. SdkFlags.isMarshmallow picks the Marshmallow
 * or legacy activation source and mode, and permissionCallback is passed through.
 */
final class PermissionNoticeClickListener implements View.OnClickListener {
    final UsageReportActivity activity;

    PermissionNoticeClickListener(UsageReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int activateFromAck;
        int mode;
        // SdkFlags.isMarshmallow is read on every click: when true, MARSHMALLOWS goes with
        // SHOW_WITH_NEUTRAL; otherwise LOLLIPOP goes with SHOW_ALWAYS.
        if (SdkFlags.isMarshmallow) {
            activateFromAck = NetworkStatsAdapter.AndroidVersion.MARSHMALLOWS;
            mode = NetworkStatsAdapter.DialogMode.SHOW_WITH_NEUTRAL;
        } else {
            activateFromAck = NetworkStatsAdapter.AndroidVersion.LOLLIPOP;
            mode = NetworkStatsAdapter.DialogMode.SHOW_ALWAYS;
        }
        // The activity is both the dialog's host and the owner of permissionCallback, which is
        // read at click time, so the callback it holds at that moment is the one passed on.
        NetworkStatsAdapter.showPermissionRequest(activity, activateFromAck, mode, activity.permissionCallback);
    }
}
