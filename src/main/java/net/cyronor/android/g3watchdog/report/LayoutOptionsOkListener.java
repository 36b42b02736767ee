/*
 * Handles the OK button of the layout options dialog. It saves the visibility of the usage graph,
 * the text summary and the per-application section from three check boxes. It then logs each
 * section left unchecked and asks the activity to broadcast a refresh so the report reflects the
 * new choices.
 */
package net.cyronor.android.g3watchdog.report;

import android.content.DialogInterface;
import android.widget.CheckBox;

import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Analytics;

final class LayoutOptionsOkListener implements DialogInterface.OnClickListener {
    final UsageReportActivity activity;
    final CheckBox graphBox;
    final CheckBox textBox;
    final CheckBox appBox;

    LayoutOptionsOkListener(UsageReportActivity activity, CheckBox graphBox,
        CheckBox textBox, CheckBox appBox) {
        this.activity = activity;
        this.graphBox = graphBox;
        this.textBox = textBox;
        this.appBox = appBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsManager settingsManager = activity.settings;
        String key = "mslGraphVisible";
        Boolean checked = graphBox.isChecked();
        // The graph and text flags are written through the static setBoolean with fixed keys,
        // while the application flag goes through the instance setter.
        SettingsManager.setBoolean(key, checked);

        settingsManager = activity.settings;
        key = "mslTextVisible";
        checked = textBox.isChecked();
        SettingsManager.setBoolean(key, checked);

        settingsManager = activity.settings;
        Boolean checked2 = appBox.isChecked();
        settingsManager.setMslUbaVisible(checked2);

        // Only unchecked boxes are logged, so a dialog closed with all three boxes checked sends
        // no analytics events.
        if (!graphBox.isChecked()) {
            String source = "Unchecked usage graph";
            Analytics.logClick(activity, source);
        }
        if (!textBox.isChecked()) {
            String source = "Unchecked usage text summary";
            Analytics.logClick(activity, source);
        }
        if (!appBox.isChecked()) {
            String source = "Unchecked usage by application";
            Analytics.logClick(activity, source);
        }
        activity.sendRefreshBroadcast();
    }
}
