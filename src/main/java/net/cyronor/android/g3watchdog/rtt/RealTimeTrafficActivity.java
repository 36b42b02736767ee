/*
 * Shows live traffic for three networks (mobile, wifi, roaming), each in its own tab with a speed
 * graph and, where per-app usage is available, a per-app usage list. onCreate builds the layout,
 * reads theme colours and wires the graph gestures. It then registers a broadcast receiver and
 * broadcasts a refresh request; replies arrive as ACTION_NET_DATA_CHANGED and onNetDataChanged
 * repoints each graph at the monitor's samples and rebuilds each list from dataSource. onStart
 * attaches a listener to the shared AutoRefresher and starts it, onStop schedules it to stop, and
 * onDestroy detaches the listener only if it is still this instance's. The tip counters are shared
 * between loadTips and the graph gesture listeners.
 */
package net.cyronor.android.g3watchdog.rtt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.ads.AdManager;
import net.cyronor.android.g3watchdog.theme.ThemeSource;
import net.cyronor.android.g3watchdog.compat.Compat;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.net.NetworkStatsAdapter;
import net.cyronor.android.g3watchdog.report.AppUsageUpdater;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.counters.PeriodCounters;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;
import net.cyronor.android.g3watchdog.counters.UsageCounters2;
import net.cyronor.android.g3watchdog.appusage.AppContextMenu;
import net.cyronor.android.g3watchdog.appusage.AppUsageManager;
import net.cyronor.android.g3watchdog.appusage.AppUsageManager.AppUsageEntry;
import net.cyronor.android.g3watchdog.appusage.RttAppUsageUpdater;
import net.cyronor.android.g3watchdog.appusage.UsageSampler.AppTotal;
import net.cyronor.android.g3watchdog.util.Analytics;
import net.cyronor.android.g3watchdog.util.AutoRefresher;
import net.cyronor.android.g3watchdog.util.AutoRefresher.RefreshListener;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Implements the activity which displays realtime traffic measures.
 */
public class RealTimeTrafficActivity extends Activity
{
	/**
	 * Kept within the 23-character tag limit that Log.isLoggable enforces on older platform
	 * versions.
	 */
	private static final String TAG = "3gw.RTimeTrafficActiv";

	//
	// UsageAdapter
	//
	
	private final class UsageAdapter extends BaseAdapter
	{
		/**
		 * Backs one tab's ListView with AppTotal rows. totalBytes is the in+out sum of every item
		 * and is recomputed by setItems whenever the list is replaced.
		 */
		private long totalBytes;
		private List<AppTotal> items;
		private Context context;
		private AppUsageManager appInfoProvider;
		/**
		 * The uid of this app, so its own row gets a fixed label instead of a looked-up one.
		 */
		private int ownUid;

		public UsageAdapter (Context ctx, List<AppTotal> appUsage)
		{
			context = ctx;
			setItems (appUsage);
			appInfoProvider = AppUsageManager.getInstance (ctx);
			ownUid = appInfoProvider.getOwnUid();
		}

		/**
		 * Replaces the list and re-sums it; for example, two apps with 100 in/50 out and 20 in/0
		 * out give totalBytes 170.
		 */
		private void setItems (List<AppTotal> appUsage)
		{
			items = appUsage;
			totalBytes = 0;
			for (AppTotal app: appUsage)
				totalBytes += app.bytesIn + app.bytesOut;
		}

		@Override
		public final int getCount() { return items.size(); }

		@Override
		public final Object getItem (int position) { return items.get (position); }

		/**
		 * Returns the app uid, so tabItemClickListener receives it as its id argument and casts it
		 * back to int.
		 */
		@Override
		public final long getItemId (int position) { return items.get (position).uid; }

		/**
		 * Reuses convertView when given and inflates a row otherwise; every view attribute is set
		 * on each call because a recycled row still carries the previous app's icon, colours and
		 * texts.
		 */
		@Override
		public final View getView (int position, View convertView, ViewGroup parent)
		{
			final AppTotal app = items.get (position);
			// The entry is null for a uid the manager does not know; the icon is then cleared and
			// the label becomes "?".
			final AppUsageEntry entry = appInfoProvider.getEntry (app.uid);

			RelativeLayout row = (convertView == null)
				? (RelativeLayout) View.inflate (context, R.layout.uba_list_item, null)
				: (RelativeLayout) convertView;
			
			((ImageView) row.findViewById (R.id.appIcon))
				.setImageDrawable ((entry == null) ? null : AppUsageManager.getIcon (context,
					entry.uid, entry.packageName));
			
			final TextView appLabels = ((TextView) row.findViewById (R.id.appLabels));
			// setTextAppearance also applies the style's text colour, so the theme colour must be
			// set after it to take effect.
			appLabels.setTextAppearance (context, R.style.ubaAppLabelsText);
			appLabels.setTextColor (textColor);
			String label;
			if (app.uid == ownUid)
				label = "3G Watchdog";
			else
				label = (entry != null) ? entry.labels[0] : "?";
			// On QVGA screens long labels are cut, for example a 30-character label is shown as
			// its first 25 characters.
			if (Util.isQvgaDisplay (context) && (label.length() > 25))
				label = label.substring (0, 25);
			appLabels.setText (label);
			
      // The total cell always uses a transparent background and usageColor; only the change cell's
      // colours depend on the data.
      int curTxtColor, curBgColor, prevTxtColor, prevBgColor;
			final String totalTxt = Util.humanizeSize (app.bytesIn + app.bytesOut);
			final TextView tvTotal = (TextView) row.findViewById (R.id.tvFirstUsage);
			final TextView tvChange = (TextView) row.findViewById (R.id.tvSecondUsage);
	    final String changeTxt;
	    prevBgColor = Color.TRANSPARENT; //by default
			prevTxtColor = usageColor; //by default
			curTxtColor = usageColor;
			// A positive lastTotal shows "+" and the humanized change (for example lastTotal 2048
			// gives "+" followed by humanizeSize(2048)). The change cell is highlighted only when
			// the list has more than one app.
			if (app.lastTotal > 0)
			{
				changeTxt = String.format ("+%s", Util.humanizeSize (app.lastTotal));
				if (items.size() > 1)
				{
      		curBgColor = secondaryBackgroundColor;
      		curTxtColor = secondaryUsageColor;
				}
				else
					curBgColor = Color.TRANSPARENT;
			}
			else
			{
				// With no change since the last update the cell is emptied and stays transparent,
				// keeping usageColor as its text colour.
				changeTxt = "";
      	curBgColor = Color.TRANSPARENT;
			}
			tvTotal.setBackgroundColor (prevBgColor);
			tvTotal.setTextColor (prevTxtColor);
			tvTotal.setText (totalTxt);
			tvChange.setBackgroundColor (curBgColor);
			tvChange.setTextColor (curTxtColor);
			tvChange.setText (changeTxt);
			
	    // The per-app bar area of the shared row layout is hidden on this screen.
	    RelativeLayout llSpeedInfo = (RelativeLayout) row.findViewById (R.id.llAppBar);
			llSpeedInfo.setVisibility (View.GONE);
			
			return row;
		}
	}

	public static final int DEFAULT_AD_POLICY = AdManager.AdDisplayPolicy.NORMAL;

	private TabHost tabHost;
	private BroadcastReceiver dataReceiver;
	/**
	 * Guards unregisterReceiver in onDestroy, which would throw for a receiver that was never
	 * registered.
	 */
	private boolean receiverRegistered;
	private AdManager adManager;
	private int adPolicy;
	private boolean adShown;
	private AutoRefresher refresher;
	/**
	 * Kept so that onDestroy can tell whether the shared refresher still holds this instance's
	 * listener.
	 */
	private RefreshListener refreshListener;
	/**
	 * onStop schedules the refresher to stop only while this is false; onCreate and onRestart
	 * reset it.
	 */
	private boolean refreshSuspended;
	/**
	 * The colour fields below are read once in onCreate from the UsageByApp theme attributes at
	 * indexes 1 to 5, defaulting to 0 (transparent black).
	 */
	private int textColor;
	private int usageColor;
	private int overlayColor;
	private int secondaryUsageColor;
	private int secondaryBackgroundColor;
	/**
	 * Becomes true once the click hint toast has shown, or from the start when per-app usage is
	 * unavailable, so the hint appears at most once per activity instance.
	 */
	private boolean clickHintShown;
	RttAppUsageUpdater dataSource;
	SettingsManager settings;
	SampleRegistry tipManager;
	/**
	 * Loaded from settings by loadTips and persisted by the graph listeners only up to 3, the
	 * count at which the matching tip is unregistered.
	 */
	int clickCount;
	int longPressCount;
  /**
   * The tab last reported to Analytics; it starts null, so the first call to trackCurrentTab
   * always logs.
   */
  String lastTabTag;

	//
	// Callbacks
	//

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		// The tab tag saved here under "selectTab" is read back in onCreate to reselect the same
		// tab.
		outState.putString ("selectTab", ((TabHost) findViewById (R.id.tabHostStats)).getCurrentTabTag());
		super.onSaveInstanceState (outState);
	}

	/**
	 * Opens the per-app context menu for the day period; when showAppContextMenu returns false, a
	 * data refresh is requested instead.
	 */
	private AdapterView.OnItemClickListener tabItemClickListener
		= new AdapterView.OnItemClickListener()
	{
		@SuppressWarnings("synthetic-access")
    @Override
    public final void onItemClick (AdapterView<?> a, View v, int pos, long appUid)
    {
			if (!AppContextMenu.showAppContextMenu ((int) appUid, Period.DAY,
					RealTimeTrafficActivity.this))
					requestRefresh();
    }
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// Must run before any findViewById call below, since they all look up views in this
		// layout.
		setContentView (R.layout.real_time_traffic);
		
		// Layout customization
		
		final boolean isLandscapeMode = Util.isLandscape (this);
		final TextView tvTitle = ((TextView) findViewById (R.id.title));
		// The title has a 10dp top margin and a 20dp bottom margin in portrait, and none in
		// landscape.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams (
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		p.setMargins (0, (int) Util.dpToPx (this, isLandscapeMode ? 0 : 10),
			0, (int)Util.dpToPx (this, isLandscapeMode ? 0 : 20));
		p.gravity = Gravity.CENTER_HORIZONTAL;
		tvTitle.setLayoutParams (p);
		
		final RelativeLayout rlMobileAppListLayout = (RelativeLayout) findViewById (R.id.rlMobileAppList);
		final RelativeLayout rlWifiAppListLayout = (RelativeLayout) findViewById (R.id.rlWifiAppList);
		final RelativeLayout rlRoamingAppListLayout = (RelativeLayout) findViewById (R.id.rlRoamingAppList);
		// The list containers get a 5dp top margin in landscape and 20dp in portrait; the casts
		// rely on their parents being LinearLayouts.
		int topMargin = (int) Util.dpToPx (this, isLandscapeMode ? 5 : 20);
		((LinearLayout.LayoutParams) rlMobileAppListLayout.getLayoutParams()).topMargin = topMargin;
		((LinearLayout.LayoutParams) rlWifiAppListLayout.getLayoutParams()).topMargin = topMargin;
		((LinearLayout.LayoutParams) rlRoamingAppListLayout.getLayoutParams()).topMargin = topMargin;
		
		//
		// Data initializations
		//
		
		final Intent intent = getIntent();
		// Saved instance state takes priority; on a fresh start the launching intent's extras are
		// used, and with neither the defaults below apply.
		Bundle savedData = (savedInstanceState != null) ? savedInstanceState
			: ((intent != null) ? intent.getExtras() : null);

		// Retrieve ad display policy
		adPolicy = DEFAULT_AD_POLICY;
		if (savedData != null)
			adPolicy = AdManager.AdDisplayPolicy.values()[savedData.getInt ("adDisplayPolicy", DEFAULT_AD_POLICY-1)];
		
		settings = SettingsManager.getInstance (this);
		
		// The typed array is recycled right after the five reads, as the platform requires.
		TypedArray a = getTheme().obtainStyledAttributes (R.styleable.UsageByApp);
		textColor = a.getColor (1, 0);
		usageColor = a.getColor (2, 0);
		secondaryUsageColor = a.getColor (3, 0);
		secondaryBackgroundColor = a.getColor (4, 0);
		overlayColor = a.getColor (5, 0);
		a.recycle();
		
		// All graphs start with the right-area setting stored in preferences.
		boolean showRightArea = SettingsManager.isSpeedGraphShowRightArea();
		for (final NetworkType type: NetworkType.values())
		{
			getSpeedGraph (type).setShowRightArea (showRightArea);
			final SpeedGraph speedGraph = getSpeedGraph (type);
			// A click toggles the right area on every graph. Each graph flips its own flag, and
			// the value from the last graph in the loop is persisted; since all graphs start from
			// the same setting, they flip together.
			speedGraph.setOnClickListener (new View.OnClickListener()
			{
				@SuppressWarnings("synthetic-access")
        @Override
        public final void onClick (View v)
        {
					v.performHapticFeedback (HapticFeedbackConstants.LONG_PRESS);
					
					// Update all graphs and associated settings
					boolean showRightArea = false;
					for (final NetworkType type: NetworkType.values())
					{
						final SpeedGraph speedGraph = getSpeedGraph (type);
						showRightArea = !speedGraph.showRightArea;
						speedGraph.setShowRightArea (showRightArea);
						speedGraph.invalidate();
					}
					SettingsManager.setBoolean
						("speedGraphShowRightArea", showRightArea);
					
					// Stop showing the click tip once the user has clicked 3 times
					++clickCount;
					if (clickCount == 3)
						tipManager.unregister ("ID_TIP_CLICK");
					if (clickCount <= 3)
						SettingsManager.setInt
							("speedGraphClickCnt", clickCount);
        }
			});
			// A long press flashes "Reset!" over this graph for 500 ms, clears this network's
			// samples if the monitor is running, and asks the data source to resync this type.
			// Returning true consumes the press, so the click listener does not also toggle the
			// right area.
			speedGraph.setOnLongClickListener (new View.OnLongClickListener()
			{
				@Override
				public final boolean onLongClick (View v)
				{
					v.performHapticFeedback (HapticFeedbackConstants.LONG_PRESS);
					
					// Reset graph and quickly flash an overlay message
					final SpeedGraph g = speedGraph;
					final String overlayText = "Reset!";
					final long duration = 500;
					g.setOverlayText (overlayText);
					// The overlay is cleared by posting the graph's own clear task on its handler
					// after the delay.
					if (duration > 0)
						g.handler.postDelayed (g.clearOverlayTask, duration);
					
					// Stop showing the long press tip once the user has long pressed 3 times
					++longPressCount;
					if (longPressCount == 3)
						tipManager.unregister ("ID_TIP_LONG_PRESS");
					if (longPressCount <= 3)
						SettingsManager.setInt
							("speedGraphLongPressCnt", longPressCount);
					
					// Reset graph
					NetworkMonitor monitor = NetworkMonitor.getInstanceIfRunning();
					if (monitor != null)
					{
						final SpeedSamples samples = NetworkMonitor.getInstance().getSpeedSamples (type);
						samples.clear();
						g.setSource (samples, null);
					}
					
					// Signal the data source to force a full resync for next updates
					if (dataSource != null)
						dataSource.refresh (type);
					
					return true;
				}
			});
		}
		
		// Load and register configurable tips
		tipManager = SampleRegistry.getInstance();
		loadTips();

		// Create app usage object
		int visibility;
		// When per-app usage is unavailable, the three list containers are hidden, no data source
		// exists and the click hint is treated as already shown.
		if (AppUsageUpdater.isAvailable (this))
		{
			visibility = View.VISIBLE;
			dataSource = RttAppUsageUpdater.getInstance (this);
			clickHintShown = false;
		}
		else
		{
			visibility = View.GONE;
			dataSource = null;
			clickHintShown = true;
		}
		ViewGroup rlMobileAppList = (ViewGroup) findViewById (R.id.rlMobileAppList);
		ViewGroup rlWifiAppList = (ViewGroup) findViewById (R.id.rlWifiAppList);
		ViewGroup rlRoamingAppList = (ViewGroup) findViewById (R.id.rlRoamingAppList);
		rlMobileAppList.setVisibility (visibility);
		rlWifiAppList.setVisibility (visibility);
		rlRoamingAppList.setVisibility (visibility);
		
		refresher = AutoRefresher.getInstance (this);
		refreshSuspended = false;
		tabHost = (TabHost) findViewById (R.id.tabHostStats);
		// setup() is required before addTab on a TabHost that is not hosted by a TabActivity.
		tabHost.setup();
		Compat.styleTabWidget (tabHost.getTabWidget());
		
		// The tags "mobile", "wifi" and "roaming" are relied on by onSaveInstanceState, the click
		// hint in onNetDataChanged and trackCurrentTab.
		TabHost.TabSpec spec;
		spec = tabHost.newTabSpec ("mobile").setContent (R.id.llMobileTraffic);
		Compat.setTabIndicator (spec, createTabView (R.string.lTabMobile), getString (R.string.lTabMobile));
		tabHost.addTab (spec);
		spec = tabHost.newTabSpec ("wifi").setContent (R.id.llWifiTraffic);
		Compat.setTabIndicator (spec, createTabView (R.string.lTabWifi), getString (R.string.lTabWifi));
		tabHost.addTab (spec);
		spec = tabHost.newTabSpec ("roaming").setContent (R.id.llRoamingTraffic);
		Compat.setTabIndicator (spec, createTabView (R.string.lTabRoaming), getString (R.string.lTabRoaming));
		tabHost.addTab (spec);
		
		// Falls back to the mobile tab when no tab tag was saved or passed.
		String selectTab = (savedData != null)
			? savedData.getString ("selectTab") : null;
		if (selectTab == null)
			selectTab = "mobile";
		tabHost.setCurrentTabByTag (selectTab);
			
		// Receiver created here, unregistered in onDestroy()
		dataReceiver = new BroadcastReceiver()
		{
			@Override
			@SuppressWarnings("synthetic-access")
      public final void onReceive (Context context, Intent intent)
			{
				String action = intent.getAction();
				if (action != null)
				{
					if (Log.isLoggable (TAG, Log.DEBUG))
						Log.d (TAG, String.format ("Received intent(%s)", action));
				
					if (action.equals ("net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED"))
						onNetDataChanged (intent);
				
					else if (action.equals (Intent.ACTION_TIME_TICK))
					{
						// Nothing to do on clock ticks
					}
					else if (action.equals ("net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED"))
						loadTips();
					}
				}
			};
		// Registered for the same three actions the receiver handles; onDestroy unregisters it.
		receiverRegistered = false;
		if (!receiverRegistered)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction ("net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED");
			filter.addAction (Intent.ACTION_TIME_TICK);
			filter.addAction ("net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED");
			registerReceiver (dataReceiver, filter);
			receiverRegistered = true;
		}

		adManager = AdManager.getInstance();
		adShown = false;
		
		// Ask for current data
		requestRefresh();
	}
	
	@Override
	protected void onStart()
	{
		if (Log.isLoggable (TAG, Log.DEBUG))
			Log.d (TAG, "onStart() called");
		
		// Handling of auto-refresh events
		refresher.listener = refreshListener = new RefreshListener()
		{
			@Override
			public final void onRefreshStateChanged()
			{
				// Reset speed samples and force the data source to resync
				NetworkMonitor monitor = NetworkMonitor.getInstanceIfRunning();
				if (monitor != null)
				{
					for (NetworkType type: NetworkType.values())
						monitor.getSpeedSamples (type).clear();
				}
			
				if (dataSource != null)
				{
					for (NetworkType type: NetworkType.values())
						dataSource.refresh (type);
				}
			}
		};
		refresher.start();
		
		super.onStart();
	}
	
	@Override
	protected void onRestart()
	{
		if (Log.isLoggable (TAG, Log.DEBUG))
			Log.d (TAG, "onRestart() called");
		super.onRestart();
		
		// Coming back from the stopped state resumes refreshing and asks for fresh data
		// immediately.
		refreshSuspended = false;
		requestRefresh();
	}
	
	@Override
	protected void onResume()
	{
		if (Log.isLoggable (TAG, Log.DEBUG))
			Log.d (TAG, "onResume() called");
		super.onResume();
		
		if (adManager != null)
		{
			final ThemeSource theme = adManager.theme;
		}
		
		// Update speed samples with the current time
		NetworkMonitor monitor = NetworkMonitor.getInstanceIfRunning();
		if (monitor != null)
		{
			for (SpeedSamples samples: monitor.speedSamples)
				samples.removeExpired (System.currentTimeMillis());
		}
		
		// Reset internal app usage data source
		if (dataSource != null)
			dataSource.updateAll();
		
    trackCurrentTab();
	}
	
	@Override
	protected void onPause()
	{
		if (Log.isLoggable (TAG, Log.DEBUG))
			Log.d (TAG, "onPause() called");
		super.onPause();
		
    Util.dismissToast();
		
		// Show optional special interstitial.
		if (isFinishing())
		{
			if (!adShown && (adPolicy == AdManager.AdDisplayPolicy.INTERSTITIAL_ON_EXIT) && (adManager != null))
				adManager.showInterstitial();
			adShown = false;
		}
	}
	
	@Override
	protected void onStop()
	{
		if (Log.isLoggable (TAG, Log.DEBUG))
			Log.d (TAG, "onStop() called");
		
		// While the activity is only hidden, the refresher keeps running for the configured
		// power-off delay, with a 2-second floor. For example, 5 minutes gives 300000 ms, and 0
		// minutes gives 2000 ms.
		if (!isFinishing() && !refreshSuspended)
		{
			long interval =
				SettingsManager.getAutoRefreshPowerOffMinutes() * 60L * 1000;
			refresher.stopAfter (Math.max (interval, 2*1000));
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		if (Log.isLoggable (TAG, Log.DEBUG))
			Log.d (TAG, "onDestroy() called");
		
		// Unregister notification receiver
		if (receiverRegistered)
		{
			unregisterReceiver (dataReceiver);
			receiverRegistered = false;
		}

		// Release the shared refresher's listener if it still belongs to this instance
		if ((refresher != null) && (refresher.listener == refreshListener))
			refresher.listener = null;

		super.onDestroy();
	}
	
	// Asks for an immediate refresh of the traffic data
	private void requestRefresh()
	{
		// The reply arrives asynchronously as an ACTION_NET_DATA_CHANGED broadcast handled by
		// dataReceiver.
		Intent refreshIntent = new Intent ("net.cyronor.android.g3watchdog.ACTION_REFRESH_NOW");
		sendBroadcast (refreshIntent);
	}
  
  // Inflates a tab indicator view showing the given label.
	private View createTabView (int label)
	{
		final View tabView = LayoutInflater.from (this).inflate (R.layout.tab_bg, null);
		final TextView tabsText = (TextView) tabView.findViewById (R.id.tabsText);
		tabsText.setText (label);
		return tabView;
	}
	
	/**
	 * LOCAL maps to the mobile graph, ROAMING to the roaming graph, and every other type to the
	 * wifi graph.
	 */
	private SpeedGraph getSpeedGraph (NetworkType type)
	{
		int resId;
		switch (type)
		{
		case LOCAL : resId = R.id.mobileSpeedGraph; break;
		case ROAMING : resId = R.id.roamingSpeedGraph; break;
		default : resId = R.id.wifiSpeedGraph; break;
		}
		return (SpeedGraph) findViewById (resId);
	}
	
	//
	// Intent handlers
	//
	
	private void onNetDataChanged (Intent intent)
	{
		assert (intent != null)
				&&	intent.getAction().equals ("net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED");
		
		// A broadcast without extras is ignored.
		final Bundle bundle = intent.getExtras();
		if (bundle == null) return;
		
		// Broadcasts whose data changed more than 10 s ago are skipped entirely. For example, data
		// changed at t and received at t+12000 is ignored. A missing extra reads as 0 and is
		// therefore always skipped.
		final long srcChangeTime = bundle.getLong ("3gdog.lastDataChangeTime");
		final long now = System.currentTimeMillis();
		
		// Update real-time traffic graph and summary
		if ((now - srcChangeTime) <= 10000)
		{
			// Refresh interval shown in the change subtitles
			final String xxSeconds = Util.humanizeDurationShort (RealTimeTrafficActivity.this, refresher.refreshIntervalMs);

			for (NetworkType type: NetworkType.values())
			{
				switch (type)
				{
				case LOCAL : new UsageCounters2 (bundle.getLongArray ("3gdog.mobileCtrs")); break;
				case ROAMING : new UsageCounters2 (bundle.getLongArray ("3gdog.roamingCtrs")); break;
				default : new PeriodCounters (bundle.getLongArray ("3gdog.wifiCtrs"));
				}
			
				// Update speed graph with latest collected speeds
				NetworkMonitor monitor = NetworkMonitor.getInstanceIfRunning();
				if (monitor != null)
				{
					final SpeedSamples samples = monitor.getSpeedSamples (type);
					getSpeedGraph (type).setSource (samples, null);
				}
				
				// Get UI objects whose resource id is variable, for factorized treatments
				int usageListRid;
				int usageListFooterTotalBytesRid;
				int usageListAccessDeniedRid;
				int usageListHeaderSubTitleRid;
				int usageListFooterChangeRid;
				switch (type)
				{
				case LOCAL:
					usageListRid = R.id.lvMobileAppList;
					usageListFooterTotalBytesRid = R.id.footerLabel2;
					usageListAccessDeniedRid = R.id.tvMobileUbaDisabled;
					usageListHeaderSubTitleRid = R.id.hdrChange1;
					usageListFooterChangeRid = R.id.footerChange1;
					break;
				case ROAMING:
					usageListRid = R.id.lvRoamingAppList;
					usageListFooterTotalBytesRid = R.id.footerLabel7;
					usageListAccessDeniedRid = R.id.tvRoamingUbaDisabled;
					usageListHeaderSubTitleRid = R.id.hdrChange3;
					usageListFooterChangeRid = R.id.footerChange3;
					break;
				default:
					usageListRid = R.id.lvWifiAppList;
					usageListFooterTotalBytesRid = R.id.footerLabel5;
					usageListAccessDeniedRid = R.id.tvWifiUbaDisabled;
					usageListHeaderSubTitleRid = R.id.hdrChange2;
					usageListFooterChangeRid = R.id.footerChange2;
				}
			
				// Display changes of bytes transferred since last update
				int visibility;
				ListView usageList = (ListView) findViewById (usageListRid);
				TextView accessDeniedView = (TextView) findViewById (usageListAccessDeniedRid);
				// With per-app usage, the list and totals are shown. When network stats are used
				// but access is missing, a clickable notice asks for the permission. Otherwise
				// both the list and the notice are hidden.
				if (AppUsageUpdater.hasMobileUsage (this))
				{
					usageList.setVisibility (View.VISIBLE);
					accessDeniedView.setVisibility (View.GONE);
					
					List<AppTotal> appUsage = dataSource.getUsage (type);
					// For example, apps (100 in, 50 out, 30 changed) and (20 in, 0 out, 0 changed)
					// give a footer total of humanizeSize(170) and a change of 30, so the change
					// subtitles are shown.
					long totalBytes = 0, totalChangedBytes = 0;
					for (AppTotal app: appUsage)
					{
						totalBytes += app.bytesIn + app.bytesOut;
						totalChangedBytes += app.lastTotal;
					}
	
					((TextView) findViewById (usageListFooterTotalBytesRid))
						.setText (Util.humanizeSize (totalBytes));
					
					// Show change subtitles only when some bytes changed
					ViewGroup usageListHeaderSubTitle
						= (ViewGroup) findViewById (usageListHeaderSubTitleRid);
					ViewGroup usageListFooterChange
						= (ViewGroup) findViewById (usageListFooterChangeRid);
					if (totalChangedBytes > 0)
					{
						visibility = View.VISIBLE;
						((TextView) usageListHeaderSubTitle.findViewById (R.id.tvHdrXxSecs))
							.setText (String.format ("(%s)", xxSeconds));
						((TextView) usageListFooterChange.findViewById (R.id.tvFooterXxSecs))
							.setText (String.format ("+%s", Util.humanizeSize (totalChangedBytes)));
					}
					else
						visibility = View.INVISIBLE; 
					usageListHeaderSubTitle.setVisibility (visibility);
					usageListFooterChange.setVisibility (visibility);
					
					// Repopulate list
					usageList.setAdapter (new UsageAdapter (this, appUsage));
					
					// The hint is only toasted for the tab currently in view, and only when its
					// list holds at least two entries or a single entry whose uid is not -100.
					if (!clickHintShown)
					{
		        String currentTabTag = null;
		        switch (type)
		        {
		        case LOCAL: currentTabTag = "mobile"; break;
		        case ROAMING: currentTabTag = "roaming"; break;
		        case WIFI: currentTabTag = "wifi"; break;
		        default: break;
		        }
						if (currentTabTag.equals (tabHost.getCurrentTabTag()))
						{
							int size = appUsage.size();
							if ((size > 0) && ((size > 1) || (appUsage.get (0).uid != -100)))
							{
								Toast.makeText (this, R.string.rttClickOnAppsHint, Toast.LENGTH_SHORT).show();
								clickHintShown = true;
							}
						}
					}
					
					// Re-reports the current tab whenever it changed since the last report, so tab
					// switches are logged on the next data update or resume.
					usageList.setOnItemClickListener (tabItemClickListener);
	        trackCurrentTab();
				}
				else if (AppUsageUpdater.usesNetworkStats (this))
				{
					accessDeniedView.setVisibility (View.VISIBLE);
					accessDeniedView.setOnClickListener (new View.OnClickListener()
					{
						@SuppressWarnings("synthetic-access")
						@Override
            public final void onClick (View v)
            {
							// Opens the usage-access permission dialog and shows it on every tap.
							NetworkStatsAdapter.showPermissionRequest (RealTimeTrafficActivity.this,
								NetworkStatsAdapter.AndroidVersion.NOUGAT, NetworkStatsAdapter.DialogMode.SHOW_ALWAYS);
            }
					});
					usageList.setVisibility (View.GONE);
				}
				else
				{
					usageList.setVisibility (View.GONE);
					accessDeniedView.setVisibility (View.GONE);
				}
			}
		}
	}
	
	// (Re)loads the speed graph tips the user has not learned yet.
	public final void loadTips()
	{
		tipManager.nodes.clear();
		tipManager.head = null;
		
		clickCount = SettingsManager.getSpeedGraphClickCount();
		if (clickCount < 3)
			tipManager.register ("ID_TIP_CLICK", getString (R.string.speedGraphTipClick));
		
		longPressCount = SettingsManager.getSpeedGraphLongPressCount();
		if (longPressCount < 3)
			tipManager.register (
				"ID_TIP_LONG_PRESS", getString (R.string.speedGraphTipLongPress));
	}
	
	// Helper to send Analytics events only if the current tab displayed changes.
  private void trackCurrentTab() {
    String currentTabTag = tabHost.getCurrentTabTag();
    if (!currentTabTag.equals(lastTabTag)) {
      switch (tabHost.getCurrentTabTag()) {
        case "mobile":
          Analytics.logClick(this, "MOBILE");
          break;
        case "wifi":
          Analytics.logClick(this, NetworkType.WIFI.name());
          break;
        // For "roaming" and other tags we do not track the event.
        default:
          break;
      }
      lastTabTag = currentTabTag;
    }
  }
}
