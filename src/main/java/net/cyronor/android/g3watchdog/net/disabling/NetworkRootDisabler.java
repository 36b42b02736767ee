package net.cyronor.android.g3watchdog.net.disabling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

import com.root.access.RootAccess;
import com.root.access.mount.MountPoint;
import com.root.shell.ShellAccess;
import com.root.shell.error.ShellException;
import com.root.shell.exec.ShellCommand;
import com.root.shell.exec.ShellSession;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.compat.Compat;
import net.cyronor.android.g3watchdog.compat.Compat.Result;
import net.cyronor.android.g3watchdog.compat.Compat.Result.ResultCode;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Network disabler which uses root access to install a service .apk into the system partition,
 * and asks that service to switch mobile data on and off.
 */
public final class NetworkRootDisabler extends G3WNetworkDisabler {
	
	private static final String TAG = "3gw.NetworkRootDisabler";
	
	/** APK name, without the '.apk' extension. */
	private static final String apkBaseName =
		"MobileNetDisablerService.apk".
			substring(0, "MobileNetDisablerService.apk".indexOf('.'));
	
	/**
	 * The initial state depends only on whether the service package is present. `supported` is
	 * true exactly when `supportCheckResult` is SUCCESS, and CANCELLED means "not installed".
	 */
	public NetworkRootDisabler(Context context, SettingsManager settings) {
		super(context, settings);

		// Determine the disabler's state
		int code;
		String msg;
		if (isDisablerInstalled()) {
			code = ResultCode.SUCCESS;
			msg = "";
		} else {
			code = ResultCode.CANCELLED;
			msg = "Mobile network disabler service not installed";
		}
		supportCheckResult = new Result(code, msg);
		supported = supportCheckResult.code == ResultCode.SUCCESS;
	}
	
	//--- G3WNetworkDisabler overrides
	
	@Override
	public NetworkState getState() {
		NetworkState state;
		// Compat returns null when the mobile data state can't be read, and that maps to UNKNOWN.
		Boolean mobileOn = Compat.getMobileDataState(context);
		if (mobileOn != null)
			state = mobileOn ? NetworkState.ENABLED : NetworkState.DISABLED;
		else
			state = NetworkState.UNKNOWN;
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("--> mobile data %s", state));
		return state;
	}
	
	//--- G3WNetworkDisabler abstract methods implementation
	
	@Override
	protected boolean setDataEnabled(boolean enabled) {
		// The explicit component targets the package that installService puts under /system. If it
		// is absent, startService returns null and this method returns false.
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("net.cyronor.android.g3w.nmdisabler",	
				"net.cyronor.android.g3w.nmdisabler.MobileNetDisablerService"));
		intent.putExtra("cmd","setMobileDataEnabled");
		// "state" carries `enabled`, so true means mobile data is to be switched on.
		intent.putExtra("state", enabled);
		// startService() will return null if service could not be started
		boolean success = (context.startService(intent) != null);
        if (!success && Log.isLoggable(TAG, Log.WARN)) {
				Log.w(TAG, String.format(
					"Unable to switch the mobile network state to %s (can't start service)", 
					enabled));
        }
        // True only means the service was started. The switch itself happens later inside that
        // service and is not confirmed here.
        return success;
	}
	
	// Checks if root is granted.
	public static boolean isRootGranted() {
		// Any exception from the root check counts as "not granted", so callers never see it
		// thrown.
		boolean success = false;
		try {
			success = RootAccess.isGranted();
		} catch (Exception ex) {
			Log.e(TAG, String.format("Can't determine if root access is granted: %s", ex));
		}
		return success;
	}
	
	// Checks if the disabler service package is installed.
	public boolean isDisablerInstalled() {
    	PackageManager pm = context.getPackageManager();
    	boolean present = false;
		try {
			// Used only as an existence probe: NameNotFoundException means the package is absent.
			pm.getPackageGids("net.cyronor.android.g3w.nmdisabler");
			// No exception thrown, package exists
			present = true;
		} catch (PackageManager.NameNotFoundException e) {
			// Package doesn't exist
		}
    	return present;
	}
	
	/**
	 * Tries to install the "service" (an .apk embedded as an asset file) into the system apps
	 * directory, and updates the 'supported' and 'supportCheckResult' members on success.
	 * 
	 *  @return true if the .apk was installed, false otherwise.
	 */
	boolean installService() {
		// Returns false without root. Every failure logs and returns false, and exceptions are
		// caught at the end, so nothing propagates.
		boolean success = false;
		if (isRootGranted()) {
			String cmdString;
			String apkFileName = "MobileNetDisablerService.apk";
			String destDir = getServiceDir();
			// Path of the .apk in the system apps directory
			String destPath = String.format("%s/%s", destDir, apkFileName);
			try {
				// Copy the embedded asset file to the file hierarchy (/data/data/.../files/...)
				// so that it can then be copied with root access to the final /system/priv-app/... location.

				AssetManager assets = context.getAssets();
				InputStream is = assets.open(apkFileName);
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(apkFileName, Context.MODE_PRIVATE);
					byte[] buf = new byte[1024];
					// read() returns -1 at end of stream. Only `len` bytes are written, so the last
					// partial chunk isn't padded.
					for (int len = -1; (len = is.read(buf)) != -1; )
						fos.write(buf, 0, len);
				} finally {
					try {
						if (fos != null)
							fos.close();
					} finally {
						is.close();
					}
				}

				// Same file that openFileOutput wrote, resolved under getFilesDir().
				File srcFile = new File(context.getFilesDir(), apkFileName);

				// Remount /system as R/W if needed.
				MountPoint sysMount = findSystemMount();
				// Saved before any remount so the finally block can restore exactly this mode.
				String savedMountMode = getMountMode(sysMount);
				boolean remounted = false;
				// Short-circuit: a remount happens only when the mode isn't already "rw".
				// `remounted` is true only if this call remounted, so only then is the mode
				// restored.
				if (savedMountMode.equalsIgnoreCase("rw") || 
						(remounted = remountSystem(sysMount, "rw"))) {
					try {
						// Create the sub-directory for the .apk file, if necessary.
						if (!ShellAccess.exists(destDir, true)) {
							// chmod runs only if mkdir succeeds. Mode 755 lets other users list
							// and enter the directory.
							cmdString = String.format("mkdir %s && chmod 755 %s", destDir, destDir);
							int rc = runCommand(cmdString);
							if (rc != 0) {
								Log.e(TAG, String.format(
										"Unable to create a subdir under the system apps directory (code %s)",
										rc));
								// Returning inside the try still runs the finally, so the mount is
								// restored and the temp copy deleted.
								return false;
							}
						}

			      // Now copy the .apk in it.
						boolean copied = RootAccess.copyFile(srcFile.getAbsolutePath(), destPath);
						if (!copied) {
							Log.e(TAG, "Unable to copy the .apk to the system apps directory");
							return false;
						}

	      		// Then change the permissions.
						cmdString = String.format("chmod 644 %s", destPath);
						// Mode 644 makes the apk world-readable and owner-writable only.
						int chmodRc = runCommand(cmdString);
						if (chmodRc != 0) {
							Log.e(TAG, String.format("Unable to change apk permissions (code %s)", chmodRc));
							return false;
						}
						
						// Done, hopefully.
						// Final verification of the presence of our file. It's possible that 
						// no error is returned by the above commands, but that the .apk does 
						// not end up in the expected place.
						if (RootAccess.fileExists(destPath)) {
							// "success" !! Initialize or 'supported' and 'supportCheckResult'
							// members
							supportCheckResult = new Result(ResultCode.SUCCESS);
							// Set together with `supportCheckResult` so the two stay consistent.
							supported = true;
							success = true;
						} else {
							Log.e(TAG, "No error detected during install, but service apk can't be found!");
						}
					} finally {
						// Always revert the /system to its initial mounting state.
						if (remounted)
							remountSystem(sysMount, savedMountMode);
						// Delete the temporary .apk copy.
						srcFile.delete();
					}
				} else
					Log.e(TAG, "Unable to remount the system partition as R/W");
	    	} catch (Exception ex) {
	    		Log.e(TAG, String.format("Can't install disabler service apk: %s", ex));
			}
		}
    	return success;
	}

	/**
	 * Tries to uninstall the service from the system apps directory, and updates the
	 * 'supported' and 'supportCheckResult' members on success.
	 * 
	 * @return true if the .apk was successfully removed, false otherwise.
	 */
	public boolean uninstallService() {
		boolean success = false;
		if (isRootGranted()) {
			String cmdString;
			String destDir = getServiceDir();
			// A missing directory counts as success, and the mount is left untouched.
			if (!RootAccess.exists(destDir, true)) {
				success = true; // .apk was already deleted
			} else {
				// Remount /system as R/W if needed.
				MountPoint sysMount = findSystemMount();
				// Bail out before any remount when the system mount can't be found.
				if (sysMount == null)
					return false;
				String savedMountMode = getMountMode(sysMount);
				boolean remounted = false;
				if (savedMountMode.equalsIgnoreCase("rw") || 
						(remounted = remountSystem(sysMount, "rw"))) {
					try {
						// Removes the whole directory, apk included.
						cmdString = String.format("rm -r %s", destDir);
						success = (runCommand(cmdString) == 0);
						if (!success)
							Log.e(TAG, "Unable to delete the disabler service directory");
						else {
							// "success" !! Init or 'supported' and 'supportCheckResult' members
							supportCheckResult = new Result(ResultCode.CANCELLED);
							// Mirrors the constructor's "not installed" state.
							supported = false;
						}
					} finally {
						// Always revert the /system to its initial mounting state.
						if (remounted)
							remountSystem(sysMount, savedMountMode);
					}
				} else
					Log.e(TAG, "Unable to remount the system partition as R/W");
			}
		}
		return success;
	}
	
	// The .apk is in "/system/priv-app/<apk name without the .apk extension>".
	private static String getServiceDir() {
		// E.g. "/system/priv-app/MobileNetDisablerService". apkBaseName is the text before the
		// first '.'.
		return String.format("%s/%s", "/system/priv-app", apkBaseName);
	}
	
	/**
	 * Returns the {@link MountPoint} object for the system partition, or null if not found.
	 */
	private static MountPoint findSystemMount() {
		// The first mount point whose path is exactly "/system" wins. Any exception while listing
		// mounts yields null.
		MountPoint sysMount = null;
		try {
			for (MountPoint mp : RootAccess.getMountPoints())
				if (mp.directory.getAbsolutePath().equals("/system")) {
					sysMount = mp;
					break;
				}
		} catch (Exception ex) {
			sysMount = null;
		}
		if (sysMount == null)
			Log.e(TAG, "Unable to get the system mount");
		return sysMount;
	}
	
	/**
	 * @param newMode "ro" or "rw"
	 * @return true if successful
	 */
	private boolean remountSystem(MountPoint sysMountPoint, String newMode) {
		// E.g. "mount -o remount rw /system". A non-zero exit switches to "mount -o remount,rw
		// /system".
		String cmdString = String.format("mount -o remount %s %s", newMode, sysMountPoint.directory.getAbsolutePath());
		int rc = runCommand(cmdString);
		if (rc != 0) {
			// Try the alternative syntax
			cmdString = String.format("mount -o remount,%s %s", newMode, sysMountPoint.directory.getAbsolutePath());
			rc = runCommand(cmdString);
		}
		return (rc == 0);
	}
	
	/**
	 * The first flag is taken as the mode ("rw" or "ro"), and callers compare it with "rw"
	 * ignoring case. An empty flag set throws ArrayIndexOutOfBoundsException.
	 */
	private static String getMountMode(MountPoint sysMountPoint) {
		// toArray() returns an Object[], hence the cast
		return (String)sysMountPoint.flags.toArray()[0]; 
	}

	private static int runCommand(String cmdString) {
		ShellCommand cmd = new ShellCommand(cmdString);
		// Sentinel codes: -200 stays for IOException, -300 means timeout, -400 means shell error.
		// All are non-zero, so callers treat them as failure.
		int rc = -200;
		try {
			ShellSession session = ShellSession.getSession();
			session.execute(cmd);
			waitForCommand(cmd);
			rc = cmd.exitCode;
		} catch (IOException ex) {
		} catch (TimeoutException e) {
			rc = -300;
		} catch (ShellException e) {
			rc = -400;
		}
		return rc;
	}

	private static boolean waitForCommand(ShellCommand cmd) {
		// `finished` is tested under the command's monitor, so a notify can't slip in between the
		// test and the wait. The wait repeats in steps of at most 1000 ms until the command has
		// finished. Returns false only when interrupted.
		synchronized (cmd) {
			try {
				while (!cmd.finished)
					cmd.wait(1000);
				return true;
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
	
	/**
	 * Runs the install (or uninstall) of the disabler service in a {@link RootInstallTask},
	 * started on the UI thread of the given activity, which shows the result.
	 * @param finishOnDismiss whether the activity finishes when the result alert is dismissed
	 * @return true once the task is scheduled
	 */
	public boolean manageRootService(final Activity activity, final boolean install, final boolean finishOnDismiss) {
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				new RootInstallTask(NetworkRootDisabler.this, activity, install, finishOnDismiss).execute();
			}
		});
		return true;
	}
	
	/**
	 * Starts the activity which will attempt to install this disabler, with an install offer
	 * message.
	 * @param parent parent activity
	 * @param msgId resource ID for an optional additionnal message (before the context-specific text)
	 * or 0.
	 */
	public void showInstallOffer(Activity parent, int msgId) {
		StringBuilder msgBuf = new StringBuilder();
		// 0 means no extra message. A given one is followed by a blank line.
		if (msgId > 0)
			msgBuf.append(context.getText(msgId)).append("\n\n");
		msgBuf.append(context.getText(R.string.bidRootDisablerInstallOffer))
				.append('\n').append('\n').append(parent.getString(R.string.bidSuperUserPromptInfo))
				.append("\n\n").append(context.getText(R.string.bidRootDisablerDisclaimer));
		// This offer always requests installation, never uninstallation.
		startInstallActivity(parent,true, msgBuf.toString());
	}
	
	/**
	 * Starts the {@link ServiceInstallOrUninstallActivity}.
	 * 
	 * @param parentActivity the activity which spawns this one
	 * @param install true to install the disabler service, false to uninstall.
	 * @param msg message passed to the activity
	 */
	public static void startInstallActivity(Activity parentActivity, boolean install, String msg) {
		Intent intent = new Intent(parentActivity, ServiceInstallOrUninstallActivity.class);
		// Extra keys are case-sensitive, so the receiver must use "Install" and "Message" exactly.
		intent.putExtra("Install", install);
		intent.putExtra("Message", msg);
		parentActivity.startActivity(intent);
	}

}
