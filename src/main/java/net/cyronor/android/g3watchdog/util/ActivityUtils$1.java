package net.cyronor.android.g3watchdog.util;

import android.app.Activity;
import android.view.View;

/**
 * Finishes the given activity whichever view was clicked.
 */
final class ActivityUtils$1 implements View.OnClickListener {
	
	final Activity activity;

	ActivityUtils$1(final Activity acivity) {
		activity = acivity;
	}

	@Override
	public final void onClick(final View v) {
		activity.finish();
	}

}
