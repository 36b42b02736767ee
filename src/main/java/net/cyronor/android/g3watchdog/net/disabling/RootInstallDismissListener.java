/*
 * Handles a click on the result dialog by finishing the task's activity, only when that task has
 * finishOnDismiss set.
 */
package net.cyronor.android.g3watchdog.net.disabling;

import android.content.DialogInterface;

final class RootInstallDismissListener implements DialogInterface.OnClickListener {
	final RootInstallTask task;
	
	RootInstallDismissListener(RootInstallTask task) { this.task = task; }
	
	@Override public void onClick(DialogInterface dialog, int which) {
		if (task.finishOnDismiss)
			task.activity.finish();
	}
}
