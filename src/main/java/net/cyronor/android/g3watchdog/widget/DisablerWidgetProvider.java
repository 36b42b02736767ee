/*
 * Draws the mobile-data disabler widget as a toggle: its image shows whether data is enabled, and
 * a click broadcasts the action that flips it. Because each provider object may be a fresh one,
 * the constructor copies the availability result, disabler and last state from the previous
 * instance held in a static field. onUpdate and the app's data-enabled-changed broadcast both lead
 * to refreshWidget, which checks availability once, reads the state and pushes new views to every
 * placed widget.
 */
package net.cyronor.android.g3watchdog.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.compat.Compat.Result;
import net.cyronor.android.g3watchdog.compat.Compat.Result.ResultCode;
import net.cyronor.android.g3watchdog.net.disabling.DisablerRegistry;
import net.cyronor.android.g3watchdog.net.disabling.G3WNetworkDisabler;
import net.cyronor.android.g3watchdog.net.disabling.NetworkDisabler.NetworkState;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

public class DisablerWidgetProvider extends AppWidgetProvider {

	/**
	 * Most recently constructed provider; its fields seed the next instance.
	 */
	private static DisablerWidgetProvider instance = null;

	protected ComponentName componentName;
	/**
	 * UNCHANGED until the first refresh checks availability, then SUCCESS or UNSUPPORTED.
	 */
	protected Result result;
	protected G3WNetworkDisabler disabler;
	protected NetworkState disablingState;  // last state read from this.disabler.getState()
	protected int layoutId;
	protected int clickViewId;
	
	// Constructors:
	public DisablerWidgetProvider() {
		if (Log.isLoggable("3gw.DisWidgetProvider", Log.VERBOSE)) {
			Log.v("3gw.DisWidgetProvider", "Constructor called");
		}
		// On the first construction nothing is known yet: the UNCHANGED result makes refreshWidget
		// look up the disabler, and the state starts as UNKNOWN.
		if (null==instance) {
			this.result = new Result(ResultCode.UNCHANGED);
			this.disabler = null;
			this.disablingState = NetworkState.UNKNOWN;
			this.componentName = new ComponentName(
					"net.cyronor.android.g3watchdog", getClass().getName());
		}
		else {  // reuse the state of the previous instance
			this.result = instance.result;
			this.disabler = instance.disabler;
			this.disablingState = instance.disablingState;
			this.componentName = instance.componentName;
		}
		this.layoutId = R.layout.disabler_widget;
		this.clickViewId = R.id.widget;

		// Keep a (static) reference to the current instance so that later
		// instances can reuse its state:
		instance = this;

	}

	@Override
	public synchronized void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// A broadcast with a null action is ignored, not even passed to the superclass.
		if (action!=null) {
			if (Log.isLoggable("3gw.DisWidgetProvider", Log.DEBUG)) {
				Log.d("3gw.DisWidgetProvider", String.format(
						"Action %s received", action));
			}
			// This app-specific broadcast refreshes the widget directly; every other action goes
			// to AppWidgetProvider, which dispatches to onUpdate, onDeleted and the other
			// callbacks.
			if (action.equals("net.cyronor.android.g3watchdog.ACTION_MOBILE_DATA_ENABLED_CHANGED")) {
				refreshWidget(context);
			}
			else {
				super.onReceive(context, intent);
			}
		}
	}
	
	@Override
	public void onEnabled(final Context context) {   // called at most once
		if (Log.isLoggable("3gw.DisWidgetProvider", Log.DEBUG)) {
			Log.d("3gw.DisWidgetProvider", "onEnabled called");
		}
	}
	
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
			final int[] appWidgetIds) {
		if (Log.isLoggable("3gw.DisWidgetProvider", Log.DEBUG)) {
			Log.d("3gw.DisWidgetProvider", String.format(
					"onUpdate called --> %s widget instance ids=[%s]", getClass()
							.getSimpleName(), formatIds(getWidgetIds(context))));
		}
		refreshWidget(context);
	}
	
	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		if (Log.isLoggable("3gw.DisWidgetProvider", Log.DEBUG)) {
			Log.d("3gw.DisWidgetProvider", String.format(
					"onDeleted called --> remaining %s widget ids=[%s]", getClass()
							.getSimpleName(), formatIds(getWidgetIds(context))));
		}
	}

	@Override
	public void onDisabled(final Context context) {   // called at most once
		if (Log.isLoggable("3gw.DisWidgetProvider", Log.DEBUG)) {
			Log.d("3gw.DisWidgetProvider", "onDisabled called");
		}
	}


	private void refreshWidget(final Context context) {
		final long start = System.currentTimeMillis();

		// Availability is checked only while the result is still UNCHANGED; afterwards the stored
		// SUCCESS or UNSUPPORTED is reused, so with an unsupported disabler every later refresh
		// does nothing.
		if (result.code==ResultCode.UNCHANGED) {  // first check if never done!
			disabler = DisablerRegistry.getInstance(context, 
					SettingsManager.getInstance(context))
					.getBaseDisabler();
	    	result = disabler.isAvailable()?
	    		new Result(ResultCode.SUCCESS)
	    			:new Result(ResultCode.UNSUPPORTED);
		}

        if (result.code == ResultCode.SUCCESS) {
        	NetworkState oldDisablingState = disablingState;
        	disablingState = result.code !=ResultCode.SUCCESS?
        		NetworkState.UNKNOWN
        			:disabler.getState();

        	if (Log.isLoggable("3gw.DisWidgetProvider", Log.DEBUG)) {
        		Log.d("3gw.DisWidgetProvider", String.format(
        			"refresh: old disabling state=%s -> new state=%s",
        			oldDisablingState, disablingState));
        	}

        	// Nothing is drawn when the state cannot be read or no widget of this provider is
        	// placed.
        	if (disablingState==NetworkState.UNKNOWN || getWidgetIds(context).length==0) {
        		return;
        	}

			String iActionStr;
			// ENABLED maps to the disable action and DISABLED to the enable action, so a click
			// requests the opposite of what is shown; any other state draws nothing.
			switch (disablingState) {
			case ENABLED:
				iActionStr = "net.cyronor.android.g3watchdog.ACTION_DISABLE_NETWORK";
				break;
			case DISABLED:
				iActionStr = "net.cyronor.android.g3watchdog.ACTION_ENABLE_NETWORK";
				break;
			default:
				return;
			}

			RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

			// A click on the widget toggles the current state:
			Intent actionIntent = new Intent(iActionStr);
			// The request code is this class's hash code, so each provider class gets its own
			// PendingIntent for the same action.
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context,
					getClass().hashCode(), actionIntent, 0);
			views.setOnClickPendingIntent(clickViewId, actionPendingIntent);

			// The off image is shown when data is disabled, the on image otherwise.
			views.setImageViewResource(R.id.image, 
					disablingState==NetworkState.DISABLED
						? R.drawable.widget_disabler_free_off : R.drawable.widget_disabler_free_on);

			// One update covers all placed instances, looked up again by component name.
			AppWidgetManager.getInstance(context).updateAppWidget(
					getWidgetIds(context),  // instanceIds
					views);

			if (Log.isLoggable("3gw.DisWidgetProvider", Log.DEBUG)) {
				Log.d("3gw.DisWidgetProvider", String.format(
						"Time to refresh the widget(s): %d ms",
						(System.currentTimeMillis()-start)
						));
			}

        }
	}


	/**
	 * Ids of every widget placed for componentName; empty when none is placed.
	 */
	private int[] getWidgetIds(Context context) {
		int[] widgetInstanceIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
		if (Log.isLoggable("3gw.DisWidgetProvider", Log.DEBUG)) {
			Log.d("3gw.DisWidgetProvider", String.format(
					"%s: widget instance ids: [%s]", getClass()
							.getSimpleName(), formatIds(widgetInstanceIds)));
		}
		return widgetInstanceIds;
	}
	
	/**
	 * Joins ids with commas, e.g. {3, 7} gives "3, 7"; an empty array gives an empty string.
	 */
	private static String formatIds(int[] ids) {
		StringBuffer sb = new StringBuffer();
		for(int id: ids) {
			if (sb.length()>0) sb.append(", ");
			sb.append(Integer.toString(id));
		}
		return sb.toString();
	}
	

}
