/*
 * Provides a click listener that finishes the activity it was built with, so clicking a view
 * closes that screen.
 */
package net.cyronor.android.g3watchdog.util;

import android.app.Activity;
import android.view.View;

/**
 * Holds the activity-finishing click listener.
 */
public final class ActivityUtils {

	static final class FinishActivityOnClick implements View.OnClickListener {
		
		final Activity activity;

		FinishActivityOnClick(final Activity activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(final View v) {
			activity.finish();
		}

	}

}
