package net.cyronor.android.g3watchdog.sdcard;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.error.LoggedException;

/**
 * Provide access to the application's SD card data.
 * 
 */
public final class SdCardHelper
{
	/** 
	 * Get application SD card directory, creating it if it doesn't exist.
	 * 
	 *
	 * @param context Context to use, non-null
	 * @return Non-null Directory
	 */
	public static File getSdCardDir(final Context context) {
		final File sdcardDir = Environment.getExternalStorageDirectory();
		// This is checked before any directory work, so an unwritable card fails with a
		// user-facing message instead of a failed mkdir.
		if (!sdcardDir.canWrite()) {
			throw new LoggedException("3gwp.SdCardHelper", context.getString(R.string.cannotWriteToSdCard));
		}
		// We are sure to have write access on SD card at this time

		final File dir = new File(sdcardDir, "3gwatchdog");
		if (!dir.exists()) {
			// mkdir creates a single level only, and the card root is known to exist at this
			// point.
			if (!dir.mkdir()) {
				throw new LoggedException("3gwp.SdCardHelper", context.getString(R.string.cannotCreateBackupDir));
			}
		}
		return dir;
	}

	/** 
	 * Get backup directory, creating it if it doesn't exist.
	 *
	 * @param context Context to use, non-null
	 * @return Non-null Directory
	 */
	public static File getBackupDir(final Context context) {
		// getSdCardDir runs first so the parent exists before mkdir, which creates only one level.
		final File dir = new File(getSdCardDir(context), "backup");
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				throw new LoggedException("3gwp.SdCardHelper", context.getString(R.string.cannotCreateBackupDir));
			}
		}
		return dir;
	}

	/** 
	 * Get directory for CSV export, creating it if it doesn't exist.
	 *
	 * @param context Context to use, non-null
	 * @return Non-null Directory
	 */
	public static File getExportDir(final Context context) {
		final File dir = new File(getSdCardDir(context), "csv");
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				throw new LoggedException("3gwp.SdCardHelper", context.getString(R.string.cannotCreateExportDir));
			}		}
		return dir;
	}
}
