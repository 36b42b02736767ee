package net.cyronor.android.g3watchdog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import net.cyronor.android.g3watchdog.compatibility.Compat;
import net.cyronor.android.g3watchdog.device.Device;
import net.cyronor.android.g3watchdog.device.DeviceContext;
import net.cyronor.android.g3watchdog.device.DeviceMgr;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.service.NetMonitorServiceLifeChecker;
import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/** 
 * Main activity.
 * Application entry point. Starts the NetMonitorService service, then the UsageReportActivity activity. 
 */
public class Main extends Activity {
	private static final String TAG = "3gw.Main";

	/**
	 * Used as the prefix of every action string below, so these broadcasts do not share names with
	 * actions from other packages.
	 */
	public static final String APPLICATION_PACKAGE_NAME = "net.cyronor.android.g3watchdog";

	private DeviceContext deviceContext;
	
	private SettingsMgr settingsMgr;
	/** Receiver waiting for the welcome screen closure, or null when none is registered */
	private BroadcastReceiver welcomeReceiver;
	/**
	 * Resolved once, when the class loads, and shared by every instance. The device-specific
	 * upgrade steps below run against it.
	 */
	private static Device hostDevice = DeviceMgr.getInstance().getHostDevice();
	private static int apiLevel = Compat.getSdkInt();

	/*________________________________________
	 * Project configuration
	 *----------------------------------------
	 */
	/** Release build flag */
	public final static boolean IS_RELEASE = true;
	/**
	 * When true, display projected usage within quota period in bar
	 */
	public static final boolean SHOW_PROJECTED_USAGE_IN_BAR =
        !IS_RELEASE;	
	/** Default notification id */
	public static final int DEFAULT_3GW_NOTIF_ID = 1000;
	
    /** Whether the lookout button is shown */
    public static final boolean SHOW_LOOKOUT_BUTTON = 
        IS_RELEASE &&
        true;
    
	/*
	 * Intents & Broadcasts & Extras
	 */

	public final static String ACTION_CHECK_SERVICE_ALIVE = 
		"net.cyronor.android.g3watchdog.ACTION_CHECK_SERVICE_ALIVE";
	/**
	 * Senders and receivers must match on these exact strings. Changing a value changes the action
	 * that receivers have to filter on.
	 */
	public final static String ACTION_ENABLE_NETWORK = 
		"net.cyronor.android.g3watchdog.ACTION_ENABLE_NETWORK";
	public final static String ACTION_DISABLE_NETWORK = 
		"net.cyronor.android.g3watchdog.ACTION_DISABLE_NETWORK";
	public final static String ACTION_SETTINGS_CHANGED = 
		"net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED";
	public final static String ACTION_MOBILE_CX_STATUS_CHANGED = 
		"net.cyronor.android.g3watchdog.ACTION_MOBILE_CX_STATUS_CHANGED";
	public final static String ACTION_MOBILE_DATA_ENABLED_CHANGED = 
		"net.cyronor.android.g3watchdog.ACTION_MOBILE_DATA_ENABLED_CHANGED";
	public final static String ACTION_ROAMING_STATUS_CHANGED = 
		"net.cyronor.android.g3watchdog.ACTION_ROAMING_STATUS_CHANGED";
	public final static String ACTION_REFRESH_NOW =	
		"net.cyronor.android.g3watchdog.ACTION_REFRESH_NOW";
	/** Broadcast to enter byte counters */
	public static final String ACTION_SET_MOBILE_PLAN_CTRS =
		"net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_PLAN_CTRS";
	/** Broadcast to enter byte counters */
	public static final String ACTION_SET_MOBILE_DAY_CTRS =
		"net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_DAY_CTRS";
	/** Broadcast to enter byte counters */
	public static final String ACTION_SET_MOBILE_WEEK_CTRS =
		"net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_WEEK_CTRS";
	/** Broadcast to enter byte counters */
	public static final String ACTION_SET_MOBILE_MONTH_CTRS =
		"net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_MONTH_CTRS";
	/** Broadcast to enter byte counters */
	public static final String ACTION_SET_WIFI_PLAN_CTRS =
		"net.cyronor.android.g3watchdog.ACTION_SET_WIFI_PLAN_CTRS";
	/** Broadcast to enter byte counters */
	public static final String ACTION_SET_WIFI_DAY_CTRS =
		"net.cyronor.android.g3watchdog.ACTION_SET_WIFI_DAY_CTRS";
	/** Broadcast to enter byte counters */
	public static final String ACTION_SET_WIFI_WEEK_CTRS =
		"net.cyronor.android.g3watchdog.ACTION_SET_WIFI_WEEK_CTRS";
	/** Broadcast to enter byte counters */
	public static final String ACTION_SET_WIFI_MONTH_CTRS =
		"net.cyronor.android.g3watchdog.ACTION_SET_WIFI_MONTH_CTRS";
	/** Broadcast sent when midnight is reached */
	public static final String ACTION_MIDNIGHT_REACHED = 
		"net.cyronor.android.g3watchdog.ACTION_MIDNIGHT_REACHED";
    /** Action of broadcast to signify new recorded data */
    public final static String ACTION_NET_DATA_CHANGED = 
        "net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED";
	/** Dummy broadcast/intent */
	public static final String ACTION_NULL =
        "net.cyronor.android.g3watchdog.ACTION_NULL";
	/** Action of broadcast to signify that welcome acivity was closed by user */
	public static final String ACTION_WELCOME_CLOSED =
        "net.cyronor.android.g3watchdog.ACTION_WELCOME_CLOSED";
	public static final String ACTION_PHONE_NOT_SUPPORTED_CLOSED =
        "net.cyronor.android.g3watchdog.ACTION_PHONE_NOT_SUPPORTED_CLOSED";

	/** Extras for the NetMonitorService intents or broadcast intents */
	public static final String EXTRA_NEW_STATE = "enabled";
	/**
	 * These are extra keys. The code that puts an extra and the code that reads it must use the
	 * same constant.
	 */
	public static final String EXTRA_MUST_RESET_QUOTA_COUNTERS = "mustResetQuotaCounters";
	public static final String EXTRA_CHECK_CONNECTIVITY = "checkConnectivity";
	/** Intent Extra telling NetMonitorService whether to open the settings activity */
	public static final String EXTRA_START_SETTINGS_ACTIVITY = "startSettingsActivity";
	public static final String EXTRA_FIRST_DAY_OF_WEEK_CHANGED = "firstDayOfWeekChanged";
	public static final String EXTRA_AUTO_STARTED_FROM_BOOT = "autoStartedFromBoot";
	public static final String EXTRA_AUTO_STARTED_ON_EXT_APPS_AVAIL = "autoStartedOnExtAppsAvail";
	public static final String EXTRA_MUST_UPDATE_MOBILE_RX_LAST_TX_LAST = "mustUpdateMobileRxLastTxLast";
    /** Extra to receive the new received bytes counter in a ACTION_NET_DATA_CHANGED intent */ 
    public static final String K_RX_VALUE = "rxValue"; 
    /** Extra to receive the new sent bytes counter in a ACTION_NET_DATA_CHANGED intent */ 
    public static final String K_TX_VALUE = "txValue"; 
	public static final String EXTRA_MUST_SET_START_COUNTING_DATE = "mustSetStartCountingDate";


	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onCreate() called");
		
		// Settings are loaded first because the locale, the first-launch test and the version
		// check below all read them.
		this.settingsMgr = SettingsMgr.createOrGetInstance(this);
		this.deviceContext = new DeviceContext(this, apiLevel, false);

		// Set preferred locale from settings
		final String thisRelease = Util.getVersionName(this);
		// The language is applied before any screen or dialog is built, so the welcome screen and
		// the what's-new dialog use the chosen language.
		Util.setLocaleForApp(this, settingsMgr.getLanguage());

		// Start depending on first launch or not
		if(!settingsMgr.wasInitialSetupCompleted()) {
			// First-time installation
			// Show Welcome activity and register a broadcast receiver to know when it is closed and how
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The receiver removes itself after the first broadcast, so only one welcome
					// closure is ever handled. Unregistering a receiver that is not registered
					// throws IllegalArgumentException, which is caught here.
					try {
						// Unregister receiver else leak
						welcomeReceiver = null;
						unregisterReceiver(this);
					}
					catch(IllegalArgumentException ex) {
                        Log.w(TAG, String.format("Ignored weird error on unregisterReceiver(): %s", ex));
					}
					// Check closure mode and act accordingly: NetMonitorService started, or not 
					final Bundle extras = intent.getExtras();
					// A missing "canceled" flag reads as false, so the monitor service is started.
					final boolean canceled = extras.getBoolean("canceled");
					if(!canceled) {
						// If Welcome activity was not canceled, a monitor is launched
						startMonitorService(true);
					}
					else {
						// User canceled, signify and don't launch monitor service
						Toast.makeText(Main.this, R.string.mainCanceled, 1).show();
					}
					// Finish this activity, even if canceled
					settingsMgr.setLastInstalledVersion(thisRelease);
					// The release is recorded whether or not the user canceled. A later launch
					// then compares against this release and shows no what's-new dialog.
					finish();		
				}
			};
			// The receiver is registered before the welcome screen starts, so the close broadcast
			// cannot arrive before anyone is listening. This activity stays open until that
			// broadcast arrives.
			registerReceiver(receiver, new IntentFilter(ACTION_WELCOME_CLOSED));
			welcomeReceiver = receiver;
			Intent wIntent = new Intent(this, WelcomeActivity.class);
			// Needed because the welcome screen is started as a new task.
			wIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(wIntent);
		}
		else {
			// This is not first-time installation, so act depending on the update
			startMonitorService(false);
			// This runs only after the service start above, so every non-first launch (re)starts
			// the service before any upgrade step.
			final String lastInstalledVersion = settingsMgr.getLastInstalledVersion();
			boolean startApplication = false;
			// A null stored version counts as an upgrade: the what's-new dialog is shown but no
			// device upgrade runs. A downgrade, or the same version, opens the report directly and
			// leaves the stored version unchanged.
			if(lastInstalledVersion!=null && Util.compareVersionNames(thisRelease, lastInstalledVersion) <= 0)
			{
				// Same or older version: nothing to upgrade
				startApplication = true;
			}
			else {
				// Else lastInstalledVersion < thisRelease, so we are certainly upgrading
				// so trigger upgrade(s) to new version

				// Device-specific upgrades, only when a previous version is known
				if(lastInstalledVersion != null)
				{
					// Steps run in ascending order, and each runs only if the stored version is
					// older than its target. For example, 0.37.5 runs the 0.38.0, 0.38.1, 0.38.2
					// and 0.38.5 steps in that order. A new step must be appended after the last
					// one.
					if(lastInstalledVersion != null 
						&& Util.compareVersionNames(lastInstalledVersion, "0.34.0") < 0)
						upgradeTo0_34_0();
					if(lastInstalledVersion != null 
						&& Util.compareVersionNames(lastInstalledVersion, "0.37.1") < 0)
						upgradeTo0_37_1();
					if(lastInstalledVersion != null 
						&& Util.compareVersionNames(lastInstalledVersion, "0.38.0") < 0)
						upgradeTo0_38_0();
					if(lastInstalledVersion != null 
						&& Util.compareVersionNames(lastInstalledVersion, "0.38.1") < 0)
						upgradeTo0_38_1();
					if(lastInstalledVersion != null 
						&& Util.compareVersionNames(lastInstalledVersion, "0.38.2") < 0)
						upgradeTo0_38_2();
					if(lastInstalledVersion != null 
						&& Util.compareVersionNames(lastInstalledVersion, "0.38.5") < 0)
						upgradeTo0_38_5();
				}
				
				// The version is saved and the report opened only from this listener. If the
				// dialog closes without it, the version stays old and the dialog appears again on
				// the next launch.
				showWhatsNewDialog(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						settingsMgr.setLastInstalledVersion(thisRelease);							
						startApplication();					
					}
				});
			}
			// This stays false while the what's-new dialog is pending, so the report is not opened
			// twice.
			if(startApplication == true) {
				startApplication();
			}
		}
	}


	@Override
	protected void onDestroy() {
		if(welcomeReceiver != null) {
			unregisterReceiver(welcomeReceiver);
			welcomeReceiver = null;
		}
		super.onDestroy();
	}


	/*-----------------------------*
	 * Private methods
	 *-----------------------------*/

	/** Device-specific upgrade of the host device. */
	private void upgradeTo0_34_0() {
		hostDevice.upgradeTo0_34_0(deviceContext);
	}


	/** Device-specific upgrade of the host device. */
	private void upgradeTo0_37_1() {
		hostDevice.upgradeTo0_37_1(deviceContext);
	}


	/** Device-specific upgrade of the host device. */
	private void upgradeTo0_38_0() {
		hostDevice.upgradeTo0_38_0(deviceContext);
	}


	/** Device-specific upgrade of the host device. */
	private void upgradeTo0_38_1() {
		hostDevice.upgradeTo0_38_1(deviceContext);
	}

	/** Device-specific upgrade of the host device. */
	private void upgradeTo0_38_2() {
		hostDevice.upgradeTo0_38_2(deviceContext);
	}


	/** Device-specific upgrade of the host device. */
	private void upgradeTo0_38_5() {
		hostDevice.upgradeTo0_38_5(deviceContext);
	}


	/**
	 * Opens the usage report and closes this activity. It must be called only once per launch.
	 */
	private void startApplication() {
		// Start usage report activity
		Intent statusReport = new Intent(getApplicationContext(), UsageReportActivity.class);
		startActivity(statusReport);

		// Kill this activity (useless otherwise)
		finish();		
	}

	/**
	 * Launches NetMonitorService service.
	 * Called after initial install and on each later start.
	 */
	private void startMonitorService(boolean startSettingsActivity) {
		// Start the monitor service, this is harmless to restart it (eg on each update).
		if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "(Re)Starting NetMonitorService");
		// Each call delivers a new intent to the service, whether or not it is already running.
		startService(new Intent(this, NetMonitorService.class)
			// Open settings on first launch, but not on update
			.putExtra(Main.EXTRA_START_SETTINGS_ACTIVITY, startSettingsActivity)
		);
		// Enable the recurrent life check only when the service does not run in foreground
		if(!settingsMgr.getForegroundService())
		{
			// A foreground service gets no periodic life check.
			NetMonitorServiceLifeChecker.start(this);
		}
	}
	
	
	private void showWhatsNewDialog(final DialogInterface.OnClickListener okClickListener) {
		LayoutInflater inflater = getLayoutInflater();
		View whatsNewLayout = inflater.inflate(R.layout.whatsnew,
				(ViewGroup) findViewById(R.id.root));

		TextView view = (TextView) whatsNewLayout.findViewById(R.id.versionHistory);
		// Web URLs and e-mail addresses in the version history become clickable.
		Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

		AlertDialog alert = new AlertDialog.Builder(Main.this)
			.setView(whatsNewLayout)
			.setIcon(R.drawable.app_icon)
			.setTitle(getString(R.string.whatsNewTitle))
			.setPositiveButton("OK", okClickListener)
			.setNeutralButton(R.string.bDonate, new DialogInterface.OnClickListener() {
				// The OK listener is handed on to the donate flow, so whatever happens after
				// donating goes through that listener.
				public void onClick(DialogInterface dialog, int which) {
					// First show donation window, then continue with what to do next
					UsageReportActivity.doDonate(Main.this, okClickListener);
				}
			})
			.create();
		alert.show();
	}

	
}
