/*
 * Runs while the disabler widget is being placed and decides whether to accept it. A missing or
 * invalid widget id cancels at once; an available base disabler accepts the widget after the
 * mobile-data state is read; otherwise the user sees an install offer or a warning and the
 * placement is cancelled. Every outcome ends in finishWithResult, which hands the widget id back
 * with the result code.
 */
package net.cyronor.android.g3watchdog.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.net.disabling.DataEnabledWatcher;
import net.cyronor.android.g3watchdog.net.disabling.DisablerRegistry;
import net.cyronor.android.g3watchdog.net.disabling.G3WNetworkDisabler;
import net.cyronor.android.g3watchdog.net.disabling.NetworkRootDisabler;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * This activity is automatically shown when the disabler widget is requested to be
 * installed on the system.
 * The widget is accepted only if the mobile data disabler is available; otherwise
 * the user is told so.
 */
public class DisablerWidgetConfiguratorActivity extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get appWidgetId:
		final int widgetId;	
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		else widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		// Without a valid id there is no widget to confirm, so the host gets RESULT_CANCELED.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finishWithResult(widgetId, RESULT_CANCELED);
			return;
		}

		DisablerRegistry reg = DisablerRegistry.getInstance(this, SettingsManager.getInstance(this));
		G3WNetworkDisabler disabler = reg.getBaseDisabler();
		if (disabler.isAvailable()) {
			DataEnabledWatcher.readDataEnabled(this);
			finishWithResult(widgetId, RESULT_OK);
		}
		
		else {
			// The root disabler shows its own install offer, and the activity cancels right away
			// instead of waiting on a dialog.
			if (disabler instanceof NetworkRootDisabler) {
				((NetworkRootDisabler)disabler).showInstallOffer(this, R.string.disablerWidgetNotAvail);
				finishWithResult(widgetId, RESULT_CANCELED);
				return;
			}

			String msg = getString(R.string.disablerWidgetNotAvail);
			// In this branch the cancel result is sent only when the user dismisses the warning
			// dialog.
			Util.showWarningDialog(this, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishWithResult(widgetId, RESULT_CANCELED);
				}
			}, msg, new Object[0]);
		}

	}
	
	private void finishWithResult(int widgetId, int resultCode) {
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(resultCode, result);
		finish();
	}

}
