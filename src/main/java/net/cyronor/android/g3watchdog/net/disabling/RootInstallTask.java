/*
 * Runs the disabler service install or uninstall off the UI thread and reports the outcome in a
 * dialog. onPreExecute shows an hourglass, doInBackground gets a Boolean from the disabler, and
 * onPostExecute dismisses the hourglass and shows the message with a listener that may finish the
 * activity.
 */
package net.cyronor.android.g3watchdog.net.disabling;

import android.app.Activity;
import android.os.AsyncTask;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.util.Util;

final class RootInstallTask extends AsyncTask<Object, Void, Object> {
	final NetworkRootDisabler disabler;
	final Activity activity;
	final boolean install;
	final boolean finishOnDismiss;
	
	RootInstallTask(NetworkRootDisabler disabler, Activity activity, boolean install, boolean finishOnDismiss) {
		super();
		this.disabler = disabler;
		this.activity = activity;
		this.install = install;
		this.finishOnDismiss = finishOnDismiss;
	}
	
	@SuppressWarnings("boxing")
	@Override protected Object doInBackground(Object[] params) {
		// Root is checked again here even though installService and uninstallService check it too,
		// so a denied grant yields false without calling them.
		return NetworkRootDisabler.isRootGranted() ?
				// Root is granted: return the result of the install or uninstall op.
				((install) ? disabler.installService() : disabler.uninstallService()) 
				// Root not granted
				: false;
	}
	
	@SuppressWarnings("boxing")
	@Override protected void onPostExecute(Object result) {
		// Unboxing is safe because each branch of doInBackground yields a boolean, boxed to
		// Boolean.
		boolean isSuccess = (Boolean)result;
		Util.dismissHourGlass();
		
		// Display the result
		String msgFormat = isSuccess ?
			"%s\n\n%s" :
			"%s\n\n%s";
		// Success appends the reboot note, failure the root hint.
		int failRsrc = install ? R.string.bidRootInstallFailure : R.string.bidRootUninstallFailure;
		int successRsrc = install ? R.string.bidRootInstallSuccess : R.string.bidRootUninstallSuccess;
		
		String msg = isSuccess ?
				String.format(msgFormat, disabler.context.getString(successRsrc), 
					disabler.context.getString(R.string.rebootToCompleteOp))
		    : String.format(msgFormat,disabler.context.getString(failRsrc),
		    	disabler.context.getString(R.string.bidCheckRootedHint));
		
		Util.showDialog(activity, new RootInstallDismissListener(this),
				msg, new Object[0]);
	}
	
	@Override protected void onPreExecute() {
		Util.showHourGlass(activity);
	}
	
}
