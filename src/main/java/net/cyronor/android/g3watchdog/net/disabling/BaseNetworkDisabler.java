package net.cyronor.android.g3watchdog.net.disabling;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Shared quota-driven logic for turning mobile data off and back on; subclasses perform the actual
 * switch in changeNetworkState. The settings live in static fields, so every instance sees the
 * values from the latest reloadSettings() call.
 */
public abstract class BaseNetworkDisabler implements NetworkDisabler {
	/** Key of the persisted flag telling the mobile network was automatically disabled. */
	protected static String prefKey = 	"isMobileAutoDisabled";
	protected static boolean defaultDisabled = false;
	/** Whether automatic disabling of the mobile network is turned on. */
	protected static boolean autoDisableEnabled;
	/** Disabling threshold in % of the quota. */
	protected static int warnPercent;
	/** Quota limit in bytes. */
	protected static long quotaLimit;
	/** Whether auto disabler is allowed to automatically re-enable when usage < threshold. */
	protected static boolean autoReenable;
	/** If true, then mms is kept enabled while mobile data is disabled. */
	protected static boolean keepMmsEnabled = true;
	
	/** Application context. */
	protected final Context context;
	/** Settings manager. */
	protected SettingsManager settings;
	/** Last known network state. */
	protected NetworkState state;
	/** Persisted "auto-disabled" state. */
	protected boolean disabledPersisted;
	/** Last quota usage value evaluated (-1 forces a re-evaluation). */
	protected long lastQuotaUsage;
	/** Disabling threshold in bytes. */
	protected long thresholdBytes;
	
	
	//
	// Ctor
	//
	
	public BaseNetworkDisabler(final Context context, final SettingsManager settings) {
		this.context = context;
		this.settings = settings;
		this.state = NetworkState.UNKNOWN;
		// Retrieve disabled state as persisted in settings last time it was evaluated
		disabledPersisted = TechParams.getBoolean(context, prefKey, defaultDisabled);
		// -1 differs from any non-negative usage value, so the first onQuotaUsageChanged call
		// always evaluates.
		lastQuotaUsage = -1L;
		// Loads the settings so thresholdBytes and the flags are set before the first evaluation.
		this.reloadSettings();
	}
	
	
	//
	// API
	//

	protected void changeNetworkState(final NetworkState newState) {
		// notifyEnabled and notifyDisabled call this, so every subclass must override it.
		throw new RuntimeException("Method should be implemented by derived classes");
	}
	
	@Override
	public boolean isAvailable() {
		boolean result = false;
		// Available as soon as any one listed package is installed; a subclass returning null from
		// getPackageNames must override this method.
		for (String packageName : getPackageNames()) {
			try {
              context.getPackageManager().getPackageInfo(packageName, 0); // throws exception
              result = true;
              break;
			} catch (final PackageManager.NameNotFoundException ex) {}
		}
		return result;
	}
	
	public NetworkState getState() {
		return state;
	}
	
	/** Re-evaluates the disabling state for a new quota usage value (bytes). */
	@Override
	public final void onQuotaUsageChanged(final long quotaUsageBytes) {
		if (Log.isLoggable("3gw.MobileNetDisabler", Log.DEBUG)) {
			Log.d("3gw.MobileNetDisabler", String.format("onQuotaUsageChanged(%d) called", quotaUsageBytes));
		}
		// Auto-disable enabled ?
		if (!autoDisableEnabled) {
			return;
		}
		// Same usage as last time: nothing is re-sent or re-notified.
		if (quotaUsageBytes != lastQuotaUsage) {
			// New quota usage value
			lastQuotaUsage = quotaUsageBytes;			
			// Requires us to disable ?
			if (quotaUsageBytes >= thresholdBytes) {
				// Yep, is it already disabled ?
				if (getState() != NetworkState.DISABLED) {
					// Usage equal to the threshold already disables, e.g. 900,000,000 bytes
					// against a 900,000,000 threshold.
					notifyDisabled(context.getString(R.string.bidNotifDisabledCause, warnPercent), true, true);					
				}
			}
			// Requires us to re-enable (always notify in that case)?
			else 
				if (quotaUsageBytes < thresholdBytes) {
				// Re-enables only when the disabled flag was persisted by notifyDisabled, so a
				// disable recorded with isPersisted false is left alone.
				if (disabledPersisted && autoReenable) {
					// Yep, is it currently disabled ?
					if (getState() == NetworkState.DISABLED) {
						notifyEnabled(context.getString(R.string.bidNotifEnabledCause1, warnPercent), true);
					}
				}
			}			
			// Else, keep current disable state
		}		
	}
	
	
	/** Reloads the settings and re-evaluates the disabling state. */
	@Override
	public final void onSettingsChanged(final long quotaSinceResetBytes) {
		if (Log.isLoggable("3gw.MobileNetDisabler", Log.DEBUG)) {
			Log.d("3gw.MobileNetDisabler", String.format("onSettingsChanged(%d) called", quotaSinceResetBytes));
		}
		// Reload settings
		this.reloadSettings();
		// Force re-evaluation
		lastQuotaUsage = -1;

		if (autoDisableEnabled) {
			// Redo the job straight away.
			this.onQuotaUsageChanged(quotaSinceResetBytes);
		}
		else {
			// Auto-disabling turned off, mobile network should be enabled in any case
			if (disabledPersisted && getState() == NetworkState.DISABLED) {
				notifyEnabled(context.getString(R.string.bidNotifEnabledCause2), true);
			}
		}
	}
	
	/** Reloads the auto-disabling settings. */
	@Override
	public final synchronized void reloadSettings() {
		quotaLimit = SettingsManager.getQuota();
		autoDisableEnabled = SettingsManager.isAutoDisableMobileNetwork();
		warnPercent = SettingsManager.getAutoDisableQuotaThresholdPct();
		// Multiplying before dividing keeps precision: quota 2,000,000,000 at 80 % gives
		// 1,600,000,000 bytes.
		thresholdBytes  = (quotaLimit*warnPercent) / 100;
		autoReenable = SettingsManager.isAutoReenableMobileNetwork();
		keepMmsEnabled = SettingsManager.isApndroidKeepMmsEnabled();
	}
	
	final public void notifyEnabled(final String cause, final boolean showNotification) {
		// changeNetworkState reports no result, so the persisted flag is cleared whatever the
		// request achieved.
		changeNetworkState(NetworkState.ENABLED);
		storeDisabled(false);
		if (showNotification) {
			final String title = context.getString(R.string.bidNotifEnabledTitle);
			postNotification(R.drawable.app_icon, title, title, cause);
		}
		else {
			Toast.makeText(context, R.string.bidNotifEnabledTitle, Toast.LENGTH_SHORT).show();
		}
	}
	
	final public void notifyDisabled(final String cause, final boolean showNotification, final boolean isPersisted) {		
		changeNetworkState(NetworkState.DISABLED);		
		// isPersisted false records the network as not auto-disabled, so autoReenable won't later
		// re-enable it.
		storeDisabled(isPersisted);
		if (showNotification) {
			final String title = context.getString(R.string.bidNotifDisabledTitle);
			postNotification(R.drawable.app_icon_red, title, title, cause);
		}
		else {
			Toast.makeText(context, R.string.bidNotifDisabledTitle, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/** Notify the user about a particular cause in the status bar.
	 * Don't install any intent to allow the notification to be
	 * cleared away.
	 */
	private void postNotification(
			final int iconId,
			final CharSequence tickerText,
			final CharSequence notifTitle, 
			final CharSequence notifMsg) {
		Util.postNotificationWithoutIntent(
				context,
				2001, 
				iconId, tickerText, notifTitle, notifMsg);
	}

	/** Persist mobile network state (to local store). */
	private synchronized void storeDisabled(final boolean isDisabled) {
		// The field and the stored preference are set together, so the next constructor reads back
		// the same value.
		TechParams.putBoolean(context, prefKey, this.disabledPersisted = isDisabled);
	}
}
