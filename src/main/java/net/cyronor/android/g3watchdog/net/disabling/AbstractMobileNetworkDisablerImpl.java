package net.cyronor.android.g3watchdog.net.disabling;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TechParamsHelper;
import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/**
 * Common base for the mobile network disablers; derived classes provide the
 * technology-specific state change.
 */
public abstract class AbstractMobileNetworkDisablerImpl implements
		MobileNetworkDisabler {
	protected static final String TAG = "3gw.MobileNetDisabler";

	private static final int NOTIFICATION_ID = 2001;

	protected static final String SHOULD_IMPLEMENT_IN_DERIVED_CLASSES = "Method should be implemented by derived classes";

	protected static String K_IS_MOBILE_AUTO_DISABLED = "isMobileAutoDisabled";
	protected static boolean DEFAULT_IS_MOBILE_AUTO_DISABLED = false;

	// cached settings used frequently
	protected static boolean autoDisableMobileNetwork;
	protected static int autoDisableQuotaThresholdPct;
	protected static long quota;
	protected static boolean autoReenableMobileNetwork;
	protected static boolean apndroidKeepMmsEnabled = true;

	protected final Context context;
	protected SettingsMgr settingsMgr;

	protected DisablingState currentDisablingState;

	/** true if mobile was auto-disabled */
	protected boolean isMobileAutoDisabled;

	/** Threshold calculated from settings when calling method reloadSettings() */
	protected long autoDisableQuotaThreshold;

	/** Records last notified quota usage to avoid processing the same value twice */
	protected long lastQuotaUsage;

	public AbstractMobileNetworkDisablerImpl(Context ctx, SettingsMgr settingsMgr) {
		this.context = ctx;
		this.settingsMgr = settingsMgr;
		this.currentDisablingState = DisablingState.UNKNOWN;
		// Persisted so that a disabling done automatically is still known after a restart, which
		// is what allows auto re-enabling later.
		this.isMobileAutoDisabled = TechParamsHelper.getBooleanParam(ctx,
				K_IS_MOBILE_AUTO_DISABLED, DEFAULT_IS_MOBILE_AUTO_DISABLED);
		// -1 makes the first reported usage always count as a change.
		this.lastQuotaUsage = -1;
		reloadSettings();
	}

	public void enableNetwork(String cause, boolean showNotification) {
		changeNetworkState(DisablingState.ENABLED);
		setIsMobileAutoDisabled(false);

		if (showNotification) {
			String notifTitle = context.getString(R.string.bidNotifEnabledTitle);
			notifyUserInStatusBar(R.drawable.app_icon, notifTitle, notifTitle,
					cause);
		} else {
			Toast.makeText(context, R.string.bidNotifEnabledTitle, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @param cause
	 */
	public void disableNetwork(String cause, boolean showNotification, boolean autoDisabling) {
		changeNetworkState(DisablingState.DISABLED);
		setIsMobileAutoDisabled(autoDisabling);

		if (showNotification) {
			// send user a notification
			String notifTitle = context.getString(R.string.bidNotifDisabledTitle);
			notifyUserInStatusBar(R.drawable.app_icon_red, notifTitle,
					notifTitle, cause);
		} else {
			Toast.makeText(context, R.string.bidNotifDisabledTitle, Toast.LENGTH_SHORT).show();
		}
	}

	// =================================================================
	// Following methods need to be implemented in derived classes
	// =================================================================
	protected void changeNetworkState(DisablingState desiredState) {
		// Every concrete disabler must override this; the base version always throws.
		throw new RuntimeException(SHOULD_IMPLEMENT_IN_DERIVED_CLASSES);
	}

	/**
	 * True as soon as any one of the listed packages is installed. A subclass returning null from
	 * getMarketPackageNames() must override this, since the loop would throw on a null array.
	 */
	public boolean isAvailable() {
		boolean available = false;
		for (String packageName : getMarketPackageNames()) {
			try {
				context.getPackageManager().getPackageInfo(packageName, 0);
				// packageInfo is not null if we get here
				available = true;
				break;
			} catch (PackageManager.NameNotFoundException nnfe) {
				// keep looking
			}
		}
		return available;
	}

	// =================================================================
	// Implementation of interface methods
	// =================================================================
	
	public void onQuotaUsageChanged(long newQuotaUsage) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("onQuotaUsageChanged(%d) called",
					newQuotaUsage));
		}
		// only do something if the usage changed
		if (autoDisableMobileNetwork && (newQuotaUsage != lastQuotaUsage)) {
			// updated new value
			lastQuotaUsage = newQuotaUsage;
			
			// Only asks to disable when the state is not already DISABLED, so repeated high
			// readings don't resend requests; UNKNOWN counts as not disabled, so a request is
			// still sent.
			if (newQuotaUsage >= autoDisableQuotaThreshold) { // usage is too high
				if (getCurrentDisablingState() != DisablingState.DISABLED) {
					// Usage is too high, but mobile was not disabled.
					disableNetwork(context.getString(
							R.string.bidNotifDisabledCause,
							autoDisableQuotaThresholdPct), true, true); // automatically disabled
				}
			} else if (newQuotaUsage < autoDisableQuotaThreshold) { // usage is not too high
				// Re-enables only a disabling this class did automatically; a disabling with
				// autoDisabling false is left alone.
				if (isMobileAutoDisabled && autoReenableMobileNetwork) {
					// Mobile was automatically disabled and is off. Re-enable.
					if (getCurrentDisablingState() == DisablingState.DISABLED) {
						enableNetwork(context.getString(
								R.string.bidNotifEnabledCause1,
								autoDisableQuotaThresholdPct), true);
					}
				}
			}
		}
	}

	
	public void onSettingsChanged(long currentQuotaUsage) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, String.format("onSettingsChanged(%d) called",
					currentQuotaUsage));
		}
		
		// because some settings may have changed
		reloadSettings();

		// Without this reset an unchanged usage would be skipped by onQuotaUsageChanged, and the
		// new threshold would not be applied until usage moved.
		lastQuotaUsage = -1; // reset lastQuotaUsage so that the current usage
								// is processed again
		if (autoDisableMobileNetwork) { // turned on
			onQuotaUsageChanged(currentQuotaUsage);
		} else if (isMobileAutoDisabled) { // turned off
			// Turned off while Mobile network was auto-disabled -> restore it
			if (getCurrentDisablingState() == DisablingState.DISABLED) {
				// Auto-disabling was switched off while the network was down because of it, so the
				// automatic disabling is undone.
				enableNetwork(context.getString(R.string.bidNotifEnabledCause2),
						true);
			}
		}
	}

	
	public DisablingState getCurrentDisablingState() {
		return this.currentDisablingState;
	}
	
	public synchronized void reloadSettings() {
		quota = settingsMgr.getQuota();
		autoDisableMobileNetwork = settingsMgr.getAutoDisableMobileNetwork();
		autoDisableQuotaThresholdPct = settingsMgr.getAutoDisableQuotaThresholdPct();
		// Integer arithmetic in long, multiplying before dividing so the fraction is kept until
		// the end, then rounded down: a quota of 500000000 at 80% gives 400000000, and 999 at 50%
		// gives 499.
		autoDisableQuotaThreshold = quota * autoDisableQuotaThresholdPct / 100;
		autoReenableMobileNetwork = settingsMgr.getAutoReenableMobileNetwork();
		apndroidKeepMmsEnabled = settingsMgr.getApndroidKeepMmsEnabled();
	}

	// =================================================================
	// Private helper methods
	// =================================================================
	private void notifyUserInStatusBar(int iconId, CharSequence tickerText,
			CharSequence notifTitle, CharSequence notifContent) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);

		Notification notification = new Notification(iconId, tickerText,
				System.currentTimeMillis());

		// The notification is removed once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// setLatestEventInfo needs a content intent; this one sends a broadcast instead of opening
		// an activity.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("net.cyronor.android.g3watchdog.ACTION_NULL"),
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, notifTitle, notifContent,
				contentIntent);

		// A fixed id makes each new notification replace the previous one instead of stacking.
		mNotificationManager.notify(NOTIFICATION_ID, notification);		
	}

	/**
	 * Updates the field and the persisted value in one call so the two stay in step.
	 */
	private synchronized void setIsMobileAutoDisabled(boolean value) {
		TechParamsHelper.storeBooleanParam(context,
				K_IS_MOBILE_AUTO_DISABLED, this.isMobileAutoDisabled = value);
	}
}
