/*
 * Shows how much data has been used on mobile, Wi-Fi and roaming networks, each in its own tab
 * with plan, day, week and month rows, above a usage bar, a time bar and a per-app usage list. The
 * activity asks for data by broadcasting ACTION_REFRESH_NOW and receives counters through the
 * NET_DATA_CHANGED broadcast, which dataChangeReceiver passes to updateFromIntent and
 * refreshAppList. An alarm-driven timeout escalates from a repeated request to starting and then
 * restarting NetMonitorService when no data arrives. The selected tab sets networkType and the
 * touched row sets period; together they choose what the per-app list and the set-counters dialog
 * work on. Option and context menus edit counters through ordered broadcasts, run backup and
 * restore, and build feedback mail.
 */
package net.cyronor.android.g3watchdog.report;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cyronor.android.g3watchdog.AlertParamsListener;
import net.cyronor.android.g3watchdog.AppConstants;
import net.cyronor.android.g3watchdog.HuaweiProtectedAppsHelper;
import net.cyronor.android.g3watchdog.ParamsManager;
import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.ads.AdManager;
import net.cyronor.android.g3watchdog.theme.ThemeSource;
import net.cyronor.android.g3watchdog.backup.DbBackupManager;
import net.cyronor.android.g3watchdog.compat.Compat;
import net.cyronor.android.g3watchdog.data.AnalyticsManager;
import net.cyronor.android.g3watchdog.data.AnalyticsUtil;
import net.cyronor.android.g3watchdog.data.UsageStatsAdapter;
import net.cyronor.android.g3watchdog.history.TrafficHistoryActivity;
import net.cyronor.android.g3watchdog.net.NetTypes;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.net.NetworkStatsAdapter;
import net.cyronor.android.g3watchdog.net.ServerProxy;
import net.cyronor.android.g3watchdog.net.disabling.DisablerRegistry;
import net.cyronor.android.g3watchdog.net.disabling.G3WNetworkDisabler;
import net.cyronor.android.g3watchdog.net.disabling.NetworkDisabler;
import net.cyronor.android.g3watchdog.net.HttpHelper.HttpResult;
import net.cyronor.android.g3watchdog.net.HttpHelper.ResponseCallback;
import net.cyronor.android.g3watchdog.rtt.RealTimeTrafficActivity;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.service.NetMonitorService.UsageStatus;
import net.cyronor.android.g3watchdog.settings.SettingsActivity;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.counters.PeriodCounters;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.appusage.AppContextMenu;
import net.cyronor.android.g3watchdog.appusage.AppUsage;
import net.cyronor.android.g3watchdog.appusage.AppUsageManager;
import net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater;
import net.cyronor.android.g3watchdog.util.Analytics;
import net.cyronor.android.g3watchdog.util.AutoRefresher;
import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Activity that reports current usage.
 */
public class UsageReportActivity extends Activity
{
    /**
     * Every debug message in this class is guarded by Log.isLoggable on this tag, so it is written
     * only when that tag's level is enabled on the device.
     */
    private static final String   TAG           = "3gw.UsageReportActiv";
    
	/* Unit labels => factors converting values entered in these units to bytes */
    private static final String[] unitLabels  = { "B", "KB", "MB", "GB" };
    /**
     * Reverse lookup from unit label to array position, filled in the static block below;
     * unitIndexOf uses it to turn the unit part of a humanized size back into a spinner position.
     */
    private static final Map<String, Integer> unitIndexByLabel      = new HashMap<String, Integer>();
    /**
     * Parallel to unitLabels, powers of 1024 by position: 2.5 entered with position 2 becomes 2.5
     * * 1048576 = 2621440 bytes. Spinner positions are used directly as indexes here, so the units
     * array resource must list the units in this same order.
     */
    private static final long[]   unitFactors = { 1L, 1024L, 1048576L, 1073741824L };
    /**
     * The three arrays hold each table's rows in PeriodCounters.Period declaration order, since
     * the tab listener finds a row as planRowIds[period.ordinal()]; highlightRow also searches
     * them to learn which table a row belongs to.
     */
    private static int[] planRowIds = {R.id.rowPlan, R.id.rowDay, R.id.rowWeek, R.id.rowMonth};
    private static int[] wifiRowIds = {R.id.rowPlanWifi, R.id.rowDayWifi, R.id.rowWeekWifi, R.id.rowMonthWifi};
    private static int[] roamingRowIds = {R.id.rowPlanRoaming, R.id.rowDayRoaming, R.id.rowWeekRoaming, R.id.rowMonthRoaming};

    static {
        // Runs once at class load, so unitIndexByLabel is complete before any dialog calls
        // unitIndexOf.
        for (int i = 0; i < unitLabels.length; i++) { unitIndexByLabel.put(unitLabels[i], i); }
    }

    /** Currently highlighted row of each table */
    private TableRow selectedPlanRow;
    /**
     * Each of the three fields holds the highlighted row of one table; highlightRow restores the
     * old row's colours before replacing it. onCreate assigns all three before the first
     * highlightRow call, which dereferences them.
     */
    private TableRow selectedWifiPlanRow;
    private TableRow selectedRoamingPlanRow;
    /**
     * The two colours are used both as backgrounds and, swapped, as text colours, so a highlighted
     * row looks like the inverse of a normal one.
     */
    private int highlightRowBg;
    private int normalRowBg;

    /**
     * Loaded from resources in onCreate; statusColorCritical colours the projection text when the
     * projected use passes 100%.
     */
    private int statusColorOk;
    private int statusColorWarning;
    private int statusColorCritical;

    /** Indicates whether the projected usage is drawn on the usage bar */
    private boolean projectionEnabled;

    // Display of Lookout Alert Button
    private boolean lookoutEnabled;

    /**
     * Set on the detail and projection texts; onTouch returns false, so the event still reaches
     * the view's own handling, including the long press that opens the context menu registered for
     * these views.
     */
    private class ContextTouchListener implements View.OnTouchListener {
        public ContextTouchListener(final Activity activity) {
        }

        public boolean onTouch(final View v, final MotionEvent event) {
            return false;
        }
    }

    /**
     * Click listener for the real-time traffic button.
     */
    private View.OnClickListener lookoutClickListener = new View.OnClickListener()
    {
        public void onClick(final View v) {
            if ((adManager != null) && (adManager.priority != AdManager.Priority.HIGH_PRIORITY)) {
                final AdManager manager = adManager;
                if ((manager.themeSource != null) ? !manager.themeSource.isReady() : true) {
                    final ThemeSource themeSource = adManager.themeSource;
                }
            }

            // The real-time traffic activity receives the current tab tag under the same
            // "selectTab" key this activity saves and restores.
            final Intent rtt = new Intent(UsageReportActivity.this, RealTimeTrafficActivity.class);
            final TabHost tabHost = (TabHost) findViewById(R.id.tabHostStats);
            rtt.putExtra("selectTab", tabHost.getCurrentTabTag());

            rtt.putExtra("adDisplayPolicy", ((UsageReportActivity.this.adDisplayPolicy)-1));
            // adClicked lets onPause hide a non high-priority ad; rttActivityVisited feeds the
            // exit-ad rule in onPause and is kept across recreation by onSaveInstanceState.
            adClicked = true;
            
            rttActivityVisited = true;
            startActivity(rtt);
        }
    };
    /** Current ad manager, else null **/
    private AdManager       adManager;
    /** Period of the currently selected row **/
    private PeriodCounters.Period period;
    /** Network type of the currently selected tab **/
    private NetworkType networkType;

    // Per App Usage
    private AutoRefresher   autoRefresher;
    /**
     * Null when AppUsageUpdater reports itself unavailable; onCreate assigns it before the
     * receivers are registered, because refreshAppList reads it when data arrives.
     */
    private StdAppUsageUpdater appUsageUpdater;
    // Units selected in the set counters dialog
    private int             rxUnitIndex;
    private int             txUnitIndex;
    /**
     * Each factor follows its index: setRxUnitFields, setTxUnitFields and the spinner listeners
     * update both together, and the Set button multiplies the typed number by the factor. They are
     * activity fields, so the last set-counters dialog opened owns them.
     */
    private long            rxUnitFactor;
    private double          txUnitFactor;

    /** All received via INTENT action NET_DATA_CHANGED */
    private long            planStartMs;
    /**
     * Both are overwritten by updateFromIntent on each data change; openTrafficHistory forwards
     * planStartMs, which stays 0 until the first update.
     */
    private long            planEndMs;

    // For Per-App Usage...
    private int labelColor;
    /**
     * Read once in onCreate from the UsageByApp theme attributes and applied by UsageAdapter to
     * every row it draws.
     */
    private int secondaryColor;
    private int percentColor;
    private int highlightColor;

    /**
     * The base disabler from DisablerRegistry; onPrepareOptionsMenu and onOptionsItemSelected use
     * it to show and flip the mobile-data toggle.
     */
    private G3WNetworkDisabler mobileDisabler; 
    /**
     * When true, refreshAppList replaces the list adapter even if the user has scrolled the list;
     * tab changes, period changes and refreshNow set it, and the rebuild clears it.
     */
    private boolean             appListNeedsRefresh;

    /**
     * Time-out handling: when no NET_DATA_CHANGED intent is received before the timer elapses, a refresh is requested
     * again, then the service is started, and finally the service is restarted.
     */
    private static final String WAITING_DATA_CHANGED_TIMEOUT_ACTION = "net.cyronor.android.g3watchdog.ACTION_WAITING_DATA_CHANGED_TIMEOUT";

    /**
     * Non-null while an alarm set by startTimeoutTimer is pending; stopTimeoutTimer cancels that
     * alarm and nulls the field.
     */
    private PendingIntent       timeoutIntent         = null;
    /**
     * Reset to 0 only when onCreate starts waiting for data; each timeout broadcast increments it,
     * and from the fourth timeout on the switch does nothing, so the escalation ends.
     */
    private int                 timeoutRetryCount;
    /**
     * Set by the backup menu item and left null when creating the file fails; package-private,
     * like settings and backupManager, so classes of this package can reach it.
     */
    File pendingBackupFile;

    /**
     * Holds the activity itself, set in onCreate, so dialogs built from it, such as the
     * force-discovery dialog, get an activity context.
     */
    private Context appContext;
    SettingsManager settings;
    DbBackupManager backupManager;

    //
    // Counter helper related data
    //

    // These are initialized on every intent from the service.
    private PeriodCounters mobileCounters;
    /**
     * All three stay null until the first data arrives; onPrepareOptionsMenu disables the counter
     * items while any is null, because the set-counters dialogs read fields of all three.
     */
    private PeriodCounters roamingCounters;
    private PeriodCounters wifiCounters;

    
    /**
     * Starts at AdManager.DEFAULT_POLICY in onCreate; onPause compares it with
     * AdManager.Policy.PERSISTENT for the exit ad.
     */
    private int adDisplayPolicy;
    private boolean rttActivityVisited;
    private boolean adClicked;

    /**
     * Receiver for data modifications and time-outs.
     */
    private BroadcastReceiver   dataChangeReceiver;
    /**
     * Guards registration so the calls from onCreate and onStart register the receiver once, and
     * the calls from onStop and onDestroy unregister it once.
     */
    private boolean             receiversRegistered;

    /**
     * Only the NEVER_ASK result hides the permission banner; any other result leaves it as
     * onResume set it.
     */
    public NetworkStatsAdapter.PermissionCallback permissionCallback=new NetworkStatsAdapter.PermissionCallback(){
        @Override
        public void onResult(final int result){
            if(result  == NetworkStatsAdapter.DialogResult.NEVER_ASK){
                ((TextView)findViewById(R.id.permissionRequiredAlert)).setVisibility(View.GONE);
            }
        }
    };

    /**
     * The id is the app uid returned by UsageAdapter.getItemId; when no app menu is shown for that
     * uid and period, a refresh is requested instead.
     */
    private AdapterView.OnItemClickListener appItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final boolean shown = AppContextMenu.showAppContextMenu((int) id, period, UsageReportActivity.this);
            if (shown == false) {
                sendRefreshBroadcast();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        final TabHost tabHost = (TabHost) findViewById(R.id.tabHostStats);
        // onCreate reads these keys back from savedInstanceState before falling back to the launch
        // intent's extras.
        outState.putString("selectTab", tabHost.getCurrentTabTag());
        outState.putBoolean("wasRttActivityVisited", this.rttActivityVisited);

        if(this.adManager!=null)
        {
            final ThemeSource theme = adManager.themeSource;
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        if(this.adManager!=null)
        {
            final ThemeSource theme = this.adManager.themeSource;
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onCreate called");
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report);

        final Intent intent = getIntent();
        // Saved state takes precedence over the intent extras, so a recreated activity keeps its
        // last tab while a fresh launch can choose one through the intent's "selectTab" extra.
        final Bundle b = (savedInstanceState != null) ? savedInstanceState : ((intent != null) ? intent.getExtras() : null);

        // The fields below are reset on every creation, since nothing else initializes them before
        // the listeners and receivers start using them.
        appContext = this;
        settings = SettingsManager.getInstance(appContext);
        autoRefresher = AutoRefresher.getInstance(this);
        appListNeedsRefresh = false;
        mobileDisabler = DisablerRegistry.getInstance(appContext, settings).getBaseDisabler();
        backupManager = DbBackupManager.getInstance(this);
        projectionEnabled = false;
        lookoutEnabled = false;
        mobileCounters = null;
        roamingCounters = null;
        wifiCounters = null;
        adDisplayPolicy =  AdManager.DEFAULT_POLICY;

        // ADS
        this.adManager = null;

        // Restoring this flag keeps the exit-ad rule in onPause correct after a recreation.
        this.rttActivityVisited =  (b!=null) ? b.getBoolean("wasRttActivityVisited", false) : false;
        this.adClicked=false;

        // col background
        final Resources resources = getResources();
        // These two colours drive highlightRow and unhighlightRow, which both run later in
        // onCreate, so they must be loaded first.
        highlightRowBg = resources.getColor(R.color.statsHighlightRowBg);
        normalRowBg = resources.getColor(R.color.statsNormalRowBg);

        // status color
        this.statusColorOk = resources.getColor(R.color.statusColorOk);
        this.statusColorWarning = resources.getColor(R.color.statusColorWarning);
        this.statusColorCritical = resources.getColor(R.color.statusColorCritical);

        // create the TabHost that will contain the Tabs
        final TabHost tabHost = (TabHost) findViewById(R.id.tabHostStats);
        // setup() is required before tabs can be added to a TabHost that is not hosted by a
        // TabActivity.
        tabHost.setup();
        final TabWidget tabBar = tabHost.getTabWidget();
        Compat.styleTabWidget(tabBar);

        // The tags "mobile", "wifi" and "roaming" are the keys networkTypeForTag and the change
        // listener compare, and the value stored under "selectTab".
        TabHost.TabSpec spec = tabHost.newTabSpec("mobile").setContent(R.id.mobileStatsTable);
        Compat.setTabIndicator(spec, createTabView(R.string.lTabMobile), getString(R.string.lTabMobile));
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("wifi").setContent(R.id.wifiStatsTable);
        Compat.setTabIndicator(spec, createTabView(R.string.lTabWifi), getString(R.string.lTabWifi));
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("roaming").setContent(R.id.roamingStatsTable);
        Compat.setTabIndicator(spec, createTabView(R.string.lTabRoaming), getString(R.string.lTabRoaming));
        tabHost.addTab(spec);
        final String tab = (b != null) ? b.getString("selectTab") : null;
        tabHost.setCurrentTabByTag((tab != null) ? tab : "mobile");
        // Assigned directly because the change listener is attached only below, so selecting the
        // tab here does not reach it.
        this.networkType = networkTypeForTag(tab != null ? tab : "mobile");

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(final String tabTag) {
                final NetworkType newNetworkType = networkTypeForTag(tabTag);

                // A tab change to a different network type forces the per-app list to be rebuilt
                // for the new type with the current period.
                if ((newNetworkType != null) && (newNetworkType != networkType)) {
                    networkType = newNetworkType;
                    appListNeedsRefresh = true;
                    refreshAppList();
                }
                    
                // Restore Last Selected Row for this tab
                if ("mobile".equals(tabTag)) {
                    // period is never null here: onCreate sets it to PLAN via setPeriod before
                    // any tab change can fire.
                    highlightRow((TableRow) findViewById(planRowIds[period.ordinal()]));

                    logSelectedTab();
                }
                else if("wifi".equals(tabTag)){
                    // Highlighting the current period's row in the newly shown table keeps the
                    // selected row and the shared period in step across tabs.
                    highlightRow((TableRow) findViewById(wifiRowIds[period.ordinal()]));
                    
                    logSelectedTab();
                }
                else{
                    // Roaming is the fallback for any other tag, and unlike the other two branches
                    // it does not log the tab selection.
                    highlightRow((TableRow) findViewById(roamingRowIds[period.ordinal()]));
                }
            }
        });

        // Initialize current highlighted rows & data type
        selectedPlanRow = (TableRow) findViewById(R.id.rowPlan);
        selectedWifiPlanRow = (TableRow) findViewById(R.id.rowPlanWifi);
        selectedRoamingPlanRow = (TableRow) findViewById(R.id.rowPlanRoaming);

        // Each table starts with its plan row highlighted; since each row equals its table's
        // selected row, highlightRow has nothing to restore.
        highlightRow(selectedPlanRow);
        highlightRow(selectedWifiPlanRow);
        highlightRow(selectedRoamingPlanRow);
        // period is still null here, so setPeriod accepts PLAN and calls refreshAppList, which
        // only sets visibilities while mobileCounters is null.
        setPeriod(periodOfRow(selectedPlanRow));
        
        // Per App Usage
        TypedArray themeAttrs = getTheme().obtainStyledAttributes(
                R.styleable.UsageByApp);
        // Colours are read from fixed positions of the UsageByApp styleable with 0 as the default,
        // and the TypedArray must be recycled once read.
        labelColor = themeAttrs.getColor(1, 0);
        secondaryColor = themeAttrs.getColor(2, 0);
        highlightColor = themeAttrs.getColor(3, 0);
        percentColor = themeAttrs.getColor(5, 0);
        themeAttrs.recycle();

        // The app usage updater must be ready when the NET_DATA_CHANGED intent arrives
        if (AppUsageUpdater.isAvailable(appContext)) {
            appUsageUpdater = StdAppUsageUpdater.getOrCreate(appContext);
        } else {
            appUsageUpdater = null;
        }

        // Create data Receivers
        this.dataChangeReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, String.format("Received intent(%s)", action));
                }

                // Any intent received here cancels the pending alarm, so arriving data stops the
                // escalation and a timeout re-arms only the timer its own case starts.
                stopTimeoutTimer();

                if (action.equals(WAITING_DATA_CHANGED_TIMEOUT_ACTION)) {
                    // Escalation traced: the first timeout, 2 s after onCreate, repeats the
                    // request and waits 2 s more; the second starts NetMonitorService, repeats the
                    // request and waits 3 s; the third stops and starts the service and sends a
                    // last request without a timer.
                    timeoutRetryCount++;
                    switch (timeoutRetryCount) {
                    case 1:
                        sendRefreshBroadcast();
                        startTimeoutTimer(2);
                        break;
                    case 2:
                        startService(new Intent(UsageReportActivity.this, NetMonitorService.class));
                        sendRefreshBroadcast();
                        startTimeoutTimer(3);
                        break;
                    case 3:
                        stopService(new Intent(UsageReportActivity.this, NetMonitorService.class));
                        startService(new Intent(UsageReportActivity.this, NetMonitorService.class));
                        sendRefreshBroadcast();
                        break;
                    default:
                        break;
                    }
                } else if (action.equals("net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED")) {
                    // The table and bars are filled first; the counters are then rebuilt from the
                    // same extras before refreshAppList, which needs them.
                    updateFromIntent(intent);

                    // Update counters from the intent
                    assert intent != null && intent.getAction().equals("net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED");

                    final Bundle b = intent.getExtras();
                    // Each PeriodCounters is built from the long array the service put under its
                    // key.
                    mobileCounters = new PeriodCounters(b.getLongArray("3gdog.mobileCtrs"));
                    if (mobileCounters == null) {
                        mobileCounters = new PeriodCounters();
                    }

                    wifiCounters = new PeriodCounters(b.getLongArray("3gdog.wifiCtrs"));
                    if(wifiCounters == null){
                        wifiCounters = new PeriodCounters();
                    }

                    roamingCounters = new PeriodCounters(b.getLongArray("3gdog.roamingCtrs"));
                    if(roamingCounters == null){
                        roamingCounters = new PeriodCounters();
                    }

                    // Update Usage By App
                    refreshAppList();
                }

                try {
                    // Undoes the setVisible(false) done in onCreate while waiting for data; if
                    // that call throws, the activity finishes.
                    setVisible(true);
                } catch (final Exception e) {
                    finish();
                }
            }
        };
        this.receiversRegistered = false;
        // Registered before the first refresh request below, so the reply and any timeout can be
        // received.
        registerDataReceivers();

        final boolean shouldUpdateFromIntent;
        if ("net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED".equals(intent.getAction()) && b != null) {
            // Use the intent's data only if it is recent enough
            final long intentTime = b.getLong("3gdog.lastDataChangeTime");
            // The launch intent's data is used only when its timestamp is non-zero and at most
            // 5000 ms old: stamped 3000 ms ago it is shown, 6000 ms ago the activity waits for
            // fresh data. A saved-state bundle has no timestamp key, so getLong yields 0 and a
            // recreated activity always waits.
            shouldUpdateFromIntent = (intentTime != 0 && System.currentTimeMillis() - intentTime <= 5000L);
        } 
        else {
            shouldUpdateFromIntent = false;
        }

        if (shouldUpdateFromIntent) {
            updateFromIntent(intent);
        } else {
            // Keep the UI invisible until fresh data is received
            setVisible(false);
            // The timer is started before the request is broadcast, so a fast reply finds the
            // alarm in place and cancels it through stopTimeoutTimer.
            timeoutRetryCount = 0;
            startTimeoutTimer(2);
            sendRefreshBroadcast();
        }

        // ====== Set buttons listeners ======
        
        final ImageButton bRefresh = (ImageButton) findViewById(R.id.bRefresh);
        // The refresh button is hidden, but its listener is kept; the options menu offers the same
        // refreshNow action.
        bRefresh.setVisibility(View.GONE);
        bRefresh.setOnClickListener(new View.OnClickListener() { public void onClick(final View v) { refreshNow(); } });

        final ImageButton bSettings = (ImageButton) findViewById(R.id.bSettings);
        bSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                startActivity(new Intent(UsageReportActivity.this, SettingsActivity.class));
            }
        });

        if(this.adManager!=null) {
            this.adManager.showDelayed();
        }

        final ImageButton bTraffic = (ImageButton) findViewById(R.id.bTraffic);
        bTraffic.setVisibility(View.VISIBLE);
        bTraffic.setOnClickListener(lookoutClickListener);

        final ImageButton bGoPro = (ImageButton) findViewById(R.id.bGoPro);
        boolean proInstalled = false;
        try {
            getPackageManager().getPackageInfo("net.cyronor.android.g3watchdogpro", 0);
            proInstalled = true;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // When the other package is found or the display is QVGA, the button shows the app icon
        // and opens the About dialog instead of the offer dialog.
        final boolean proDisplayed = proInstalled || Util.isQvgaDisplay(this);
        final int bGoProResourceId;

        if (proDisplayed == false) {
            bGoProResourceId = R.drawable.app_pro_icon;
            bGoPro.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // The offer text is linkified so web and mail addresses in it can be tapped.
                    final View contents = getLayoutInflater().inflate(R.layout.go_pro, (ViewGroup) findViewById(R.id.root));
                    final TextView marketDesc = (TextView) contents.findViewById(R.id.marketDesc);
                    Linkify.addLinks(marketDesc, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

                    new AlertDialog.Builder(UsageReportActivity.this).setView(contents).setIcon(R.drawable.app_pro_icon)
                        .setTitle(R.string.lGoPro).setPositiveButton(R.string.gotoMarket, new GoProMarketListener(UsageReportActivity.this))
                        .setNegativeButton(R.string.noThanks, new GoProDeclineListener(UsageReportActivity.this)).create().show();
                }
            });
        } else {
            bGoProResourceId = R.drawable.app_icon;
            bGoPro.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    showAboutDialog();
                }
            });
        }
        bGoPro.setImageResource(bGoProResourceId);

        final ImageButton bShare = (ImageButton) findViewById(R.id.bShare);
        bShare.setOnClickListener(new View.OnClickListener() { public void onClick(final View v) { shareApp(); } });

        final ImageButton bLookout = (ImageButton) findViewById(R.id.bLookout);
        if (lookoutEnabled) {
            bLookout.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    final Context activity = UsageReportActivity.this;

                    // If the external package is installed its launch intent is started; otherwise
                    // an offer dialog is shown, and a failure to show it is ignored.
                    boolean installed = false;
                    try {
                        getPackageManager().getPackageInfo("com.lookout", 0);
                        installed = true;
                    } catch (final PackageManager.NameNotFoundException e) {
                    }
                    if (installed) {
                        startActivity(getPackageManager().getLaunchIntentForPackage("com.lookout"));
                    } else {
                        try {
                            final AlertDialog.Builder lookoutDialog = new AlertDialog.Builder(activity).setIcon(R.drawable.lookout_logo2).setTitle(
                                R.string.lookoutTitle).setMessage(R.string.lookoutDesc).setPositiveButton(R.string.lookoutGo,
                                new OfferLinkClickListener(UsageReportActivity.this, activity)).setNegativeButton(R.string.noThanks, null);

                            lookoutDialog.create().show();
                        } catch (final Exception e) {
                        }
                    }
                }
            });
        }
        // The button is shown only when lookoutEnabled is true, which onCreate sets to false.
        bLookout.setVisibility(lookoutEnabled ? View.VISIBLE : View.GONE);

        final ImageButton bMenu = (ImageButton) findViewById(R.id.bMenu);
        bMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                openOptionsMenu();
            }
        });
        final ImageView bLayout = (ImageView) findViewById(R.id.bLayout);
        bLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final View contents = getLayoutInflater().inflate(R.layout.set_layout, 
                                                                  (ViewGroup) findViewById(R.id.root));
                final CheckBox cbShowGraph = (CheckBox) contents.findViewById(R.id.cbMslShowGraph);
                // The checkboxes start from the stored layout settings; LayoutOptionsOkListener
                // receives them to apply the choices on OK.
                cbShowGraph.setChecked(SettingsManager.isMslGraphVisible());
                final CheckBox cbShowText = (CheckBox) contents.findViewById(R.id.cbMslShowText);
                cbShowText.setChecked(SettingsManager.isMslTextVisible());

                final CheckBox cbShowUpa = (CheckBox) contents.findViewById(R.id.cbMslShowUba);
                // The per-app checkbox is disabled when per-app usage is unavailable, so that
                // section cannot be switched on.
                if (AppUsageUpdater.isAvailable(appContext)) {
                    cbShowUpa.setChecked(SettingsManager.isMslUbaVisible());
                } else {
                    cbShowUpa.setEnabled(false);
                }

                final AlertDialog newMobileStatsLayoutDialog = new AlertDialog.Builder(UsageReportActivity.this).setView(contents).setIcon(
                    R.drawable.app_icon).setPositiveButton(R.string.ok,
                    new LayoutOptionsOkListener(UsageReportActivity.this, cbShowGraph, cbShowText, cbShowUpa))
                    .setNegativeButton(R.string.cancel, null).create();

                // A window feature must be requested before the dialog is shown.
                newMobileStatsLayoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                newMobileStatsLayoutDialog.show();
            }
        });

        // Huawei devices: suggest adding the app to the protected apps
        final HuaweiProtectedAppsHelper huaweiHelper = new HuaweiProtectedAppsHelper(this);
        // Nothing is shown once the skip flag is stored, either by the user's checkbox or by the
        // else branch below.
        if (!TechParams.getBoolean(huaweiHelper.context, "skipHuaweiProtectedAppsMessage", false)) {
            final Intent protectedAppsIntent = new Intent();
            protectedAppsIntent.setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");
            // The dialog is offered only when the vendor's protected-apps activity resolves on
            // this device.
            if (huaweiHelper.context.getPackageManager()
                    .queryIntentActivities(protectedAppsIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                // The layout is inflated with the root view as parent only when the helper's
                // context is an activity that has one.
                final View huaweiView = ((LayoutInflater) huaweiHelper.context.getSystemService(LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.huawei_protected_apps_dialog,
                                huaweiHelper.context instanceof Activity
                                        ? (ViewGroup) ((Activity) huaweiHelper.context).findViewById(R.id.root) : null);
                ((TextView) huaweiView.findViewById(R.id.huaweiProtectedAppsMsg))
                        .setText(huaweiHelper.context.getString(R.string.huaweiProtectedAppsMsg,
                                huaweiHelper.context.getString(R.string.appName)));
                ((CheckBox) huaweiView.findViewById(R.id.cbDontShowAgain))
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
                                // The checkbox writes the skip flag as soon as it changes, before
                                // the dialog is closed.
                                huaweiHelper.setSkipMessage(isChecked);
                            }
                        });
                new AlertDialog.Builder(huaweiHelper.context).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.huaweiProtectedAppsTitle).setView(huaweiView)
                        .setPositiveButton(R.string.huaweiGoToProtectedApps, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                huaweiHelper.context.startActivity(protectedAppsIntent);
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
            } else {
                // Devices without that activity store the skip flag, so later launches skip the
                // package query.
                huaweiHelper.setSkipMessage(true);
            }
        }

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
        final ListView listView = (ListView) findViewById(R.id.lvAppList);
        // Let the list scroll inside the scroll view
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch starting outside the list lets the scroll view's parent intercept
                    // touches again, undoing the list's request below.
                    findViewById(R.id.lvAppList).getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;

                default:
                    break;
                }
                return false;
            }
        });
        
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch starting on the list asks its parent not to intercept, so the list
                    // scrolls itself instead of the scroll view; both listeners return false so
                    // the views still handle the events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;

                default:
                    break;
                }
                return false;
            }
        });

        // Opens the settings at the main-screen layout section; the button and the new-feature
        // text share this listener.
        final View.OnClickListener settingsListener = new View.OnClickListener() {
            public void onClick(final View v) {
                final Intent showSettings = new Intent(UsageReportActivity.this, SettingsActivity.class);
                showSettings.putExtra("settingsSection", R.id.tvSettingsMainScreenLayout);
                startActivity(showSettings);
            }
        };
        final Button settingsButton = (Button) findViewById(R.id.bGoToSettings);
        final TextView tvNewUbaFeature = (TextView) findViewById(R.id.tvNewUbaFeature);
        settingsButton.setOnClickListener(settingsListener);
        tvNewUbaFeature.setOnClickListener(settingsListener);

        // Watchdog IQ ad handler
        AnalyticsUtil.getInstance(this);
        // The choice depends only on the install id's hash, so it stays the same on each launch of
        // one install: a hash whose absolute value is 1234500 gives 0 and shows the ad; about one
        // install in a hundred does.
        final int randomCtr = Math.abs(AnalyticsUtil.getOrCreateInstallId(true).hashCode()) % 100;
        final boolean showIqAd = (randomCtr == 0);
        final View watchdogIqAd = findViewById(R.id.watchdog_iq_ad);

        if (showIqAd == true) {
            watchdogIqAd.setVisibility(View.VISIBLE);
        }
        watchdogIqAd.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Intent browserIntent = new Intent("android.intent.action.VIEW");
                browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.usageapp"));

                try {
                    startActivity(browserIntent);
                } catch (final Exception e) {
                    // Starting the view intent throws when no activity can handle it, which is
                    // shown as a toast instead.
                    Toast.makeText(UsageReportActivity.this, "No browser installed", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.close_ad).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Hiding is not stored, so the ad returns on the next creation for installs
                // selected above.
                watchdogIqAd.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Any tag other than "mobile" or "roaming", null included, maps to WIFI.
     */
    private static NetworkType networkTypeForTag(final String tag) {
        return ("mobile".equals(tag)) ? NetworkType.LOCAL
        : "roaming".equals(tag) ? NetworkType.ROAMING : NetworkType.WIFI;
    }

    private View createTabView(final int textId) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; TabSpec indicators receive the view through
        // Compat.setTabIndicator.
        final View view = inflater.inflate(R.layout.tab_bg, null);
        final TextView text = (TextView) view.findViewById(R.id.tabsText);
        text.setText(textId);
        return view;
    }


    /**
     * Starts the timer waiting for the data change intent.
     * 
     * @param timeoutGroup delay in seconds
     */
    private void startTimeoutTimer(final int timeoutGroup) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("startTimeoutTimer(%d)", timeoutGroup));
        }

        // The alarm broadcasts this action, which dataChangeReceiver also receives through its
        // second filter.
        final Intent intent = new Intent(WAITING_DATA_CHANGED_TIMEOUT_ACTION);
        // A single PendingIntent, with request code 0 and no flags, is kept in timeoutIntent so
        // that stopTimeoutTimer cancels exactly the alarm set here.
        timeoutIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC alarms use wall-clock time and do not wake the device; startTimeoutTimer(2) fires
        // about 2000 ms later. Setting an alarm with an equal PendingIntent replaces the earlier
        // alarm.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + timeoutGroup * 1000, timeoutIntent);
    }

    private void stopTimeoutTimer() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "stopTimeoutTimer");
        }
        // Cancel intent timer
        if (timeoutIntent != null) {
            // Does nothing when no alarm is pending, so calling it on every received intent is
            // harmless.
            final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(timeoutIntent);
            timeoutIntent = null;
        }
    }

    @Override
    protected void onStart()
    {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onStart() called");
        }
        super.onStart();

        // onCreate already registered the receiver; the flag makes this call a no-op then, and
        // re-registers after onStop unregistered it.
        registerDataReceivers();

        // Paired with autoRefresher.stop() in onStop, so refreshing runs only while the activity
        // is started.
        autoRefresher.start();

        final AlertParamsListener alertListener = new AlertParamsListener(ParamsManager.getInstance(this));

        final String motd = alertListener.params.getParam("gen.msgOfTheDay");
        // An empty message counts as no message.
        final String msgOfTheDay = ((motd != null) && (motd.length() > 0)) ? motd : null;
        if ((msgOfTheDay != null) && (TechParams.getBoolean(this, "msgOfTheDayShown", false) == false)) {
            try {
                Util.showAlertDialog(this, getText(R.string.appName), msgOfTheDay);
                // The flag is stored only after the dialog shows; if showing throws, the warning
                // is logged and the message is tried again on the next start.
                TechParams.putBoolean(this, "msgOfTheDayShown", true);
            } catch (final Exception e) {
                if (Log.isLoggable("3gw.Params", Log.WARN)) {
                    Log.w("3gw.Params", String.format("Can't show msg of the day: %s", e));
                }
            }
        }

        alertListener.showAlertMessage(this);
    }

    @Override
    protected void onRestart()
    {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onRestart() called");
        }
        super.onRestart();

        // ads
        if(this.adManager!=null)
        {
            final AdManager manager = this.adManager;
            // An ad still displayed and not clicked when the user comes back is counted as
            // dismissed.
            if(manager.state == AdManager.State.DISPLAYED && !manager.themeSource.wasClicked()){
                AdManager.log("onClientActivityRestarted => ad considered dismissed");
                manager.markDismissed();
            }
        }

        // onRestart runs before onStart, so the receiver is registered again by onStart only after
        // this request is sent.
        sendRefreshBroadcast();
    }



    @Override
    protected void onResume()
    {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onResume() called");
        }
        super.onResume();
        // ads
        if(this.adManager!=null)
        {
            final ThemeSource theme = this.adManager.themeSource;
        }

        // Force scrolling back on the top
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
        // Posting delays the scroll until after the pending layout, when the content height is
        // known.
        scrollView.post(new ScrollToTopTask(this, scrollView));
        
        if (SdkFlags.isMarshmallow) {
            final TextView permissionRequiredAlert = (TextView) findViewById(R.id.permissionRequiredAlert);
            int alertVisibility = View.GONE;
            // The banner appears on Marshmallow and later only while usage-stats permission is
            // missing and the user has not hidden the request.
            if ((UsageStatsAdapter.hasUsageStatsPermission(appContext) == false) && (NetworkStatsAdapter.isPermissionRequestHidden(this) == false)) {
                permissionRequiredAlert.setOnClickListener(new PermissionNoticeClickListener(this));
                alertVisibility = View.VISIBLE;
            }
            permissionRequiredAlert.setVisibility(alertVisibility);
        }

        // ads
        if(this.adManager!=null)
        { 
            this.adManager.showDelayed();
        }

        // Clearing the flag on resume limits the ad hiding in onPause to the pause that follows an
        // ad click.
        if (this.adClicked == true) {
            this.adClicked = false;
        }
        // Logs the tab shown on each resume; roaming is not logged by logSelectedTab.
        logSelectedTab();
    }

    @Override
    protected void onPause()
    {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onPause() called");
        }
        super.onPause();

        // Ads of high priority stay visible; others are hidden when the user leaves after
        // clicking.
        if (this.adClicked == true && (this.adManager != null) && (this.adManager.priority != AdManager.Priority.HIGH_PRIORITY)) {
            this.adManager.hide();
        }

        // The exit ad runs only when the activity is finishing, the real-time traffic screen was
        // visited, the policy is PERSISTENT, an ad manager exists and at least 86400000 ms (24 h)
        // passed since the last display: last shown 25 h ago qualifies, 23 h ago does not.
        final long nowMs = System.currentTimeMillis();
        
        // ADS: handle display on exit
        if(this.isFinishing() && this.rttActivityVisited && this.adDisplayPolicy == AdManager.Policy.PERSISTENT
                && (nowMs >= (SettingsManager.getAdsLastDisplayDate() + 86400000L)) && (this.adManager != null)) {
            this.adManager.onClientFinishing();
        }
    }

    @Override
    protected void onStop() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onStop() called");
        }
        super.onStop();
        // While stopped no data broadcasts are received; onStart registers again and onRestart
        // asks for fresh data.
        autoRefresher.stop();
        unregisterDataReceivers();
    }

    @Override
    protected void onDestroy() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onDestroy() called");
        }
        // Already unregistered when onStop ran first, in which case the flag makes this a no-op.
        unregisterDataReceivers();
        if(this.adManager!=null){
            this.adManager.hide();
        }
        super.onDestroy();
    }


    private void registerDataReceivers() {
        if (!receiversRegistered) {
            // One receiver serves both actions: data changes and the timeout alarm.
            registerDataReceiver(new IntentFilter("net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED"));
            registerDataReceiver(new IntentFilter(WAITING_DATA_CHANGED_TIMEOUT_ACTION));
            receiversRegistered = true;
        }
    }

    /** Registers the data receiver so that it only receives broadcasts sent by this app. */
    private void registerDataReceiver(final IntentFilter filter) {
        // From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported; older
        // versions use the two-argument call.
        if (SdkFlags.sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dataChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dataChangeReceiver, filter);
        }
    }

    private void unregisterDataReceivers() {
        if (receiversRegistered) {
            // Clearing the flag lets onStart register again.
            unregisterReceiver(dataChangeReceiver);
            receiversRegistered = false;
        }
    }

    /*
     * Options Menu Factorized Interface
     */
    private void sendFeedback(final boolean includeCountingLog) {
        final NetworkMonitor monitor = NetworkMonitor.getInstance();

        // Open mail menu
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedbackTo) } );
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedbackSubject));

        final String appInfo = Util.getAppVersion();
        final String phoneInfo = String.format("%s (Android %s)",
                ((Build.MODEL != null) ? Build.MODEL : "(Unknown)"), Build.VERSION.RELEASE);
        // Adds the mobile and Wi-Fi interface names, the per-app statistics method and the
        // newer-API availability, built by the same helpers the About dialog uses.
        final String interfInfo = String.format("%s, Wifi: %s\n %s %s\n %s %s",
                NetTypes.getMobileInterface(this),
                NetTypes.getWifiInterface(this),
                getText(R.string.lUbaStatsMethod), ubaStatsMethodText(),
                "Api 6.0+: ", apiAvailabilityText());

        final StringBuffer buf = new StringBuffer();
        buf.append(getString(R.string.feedbackText, appInfo, phoneInfo, interfInfo));
        buf.append(String.format("\n\n Candidate interfaces: %s\n", candidateInterfacesText()));

        buf.append(String.format("\n Increase service priority: %s\n", Boolean.valueOf(SettingsManager.isForegroundService())));

        // ASIC method
        final AnalyticsManager analytics = AnalyticsManager.peekInstance();
        // The ASIC line is added only when an analytics instance already exists; peekInstance does
        // not create one.
        if (analytics != null) {
            if (analytics.pendingStats != null) {
                analytics.pendingStats.flush();
            }
            // Waits 5 ms after flushing pending statistics before reading the method, which is
            // printed minus one.
            SystemClock.sleep(5L);
            buf.append(String.format("\n ASIC Method: %d\n",
                    Integer.valueOf(analytics.collector.dayStats.getAsicInfo().asicMethod - 1)));
        }

        // Debug Settings
        final int periodTypeIndex = SettingsManager.getQuotaPeriodType();
        // periodTypeIndex indexes the periods string array, so its value must lie within that
        // array.
        buf.append(String.format("\n Mobile Plan: quota %s per %d %s last started on %s",
                                 Util.humanizeSizeShort(SettingsManager.getQuota()),
                                 SettingsManager.getQuotaPeriodValue(),
                                 this.settings.context.getResources().getStringArray(R.array.periods)[periodTypeIndex],
                                 Util.formatMediumDateLongTime(SettingsManager.getQuotaCurrentStart()) ));

        // Replaces the activity's counter fields with the monitor's current counters; the
        // set-counters dialogs read these fields afterwards.
        mobileCounters = monitor.mobileCounters;
        buf.append(String.format("\n Mobile Usage: Plan: %s, Day: %s, Week: %s, Month: %s",
                                 Util.humanizeSize(mobileCounters.planRx + mobileCounters.planTx),
                                 Util.humanizeSize(mobileCounters.dayRx + mobileCounters.dayTx),
                                 Util.humanizeSize(mobileCounters.weekRx + mobileCounters.weekTx),
                                 Util.humanizeSize(mobileCounters.monthRx + mobileCounters.monthTx) ));

        wifiCounters = monitor.wifiCounters;
        buf.append(String.format("\n Wifi Usage: Plan: %s, Day: %s, Week: %s, Month: %s",
                                 Util.humanizeSize(wifiCounters.planRx + wifiCounters.planTx),
                                 Util.humanizeSize(wifiCounters.dayRx + wifiCounters.dayTx),
                                 Util.humanizeSize(wifiCounters.weekRx + wifiCounters.weekTx),
                                 Util.humanizeSize(wifiCounters.monthRx + wifiCounters.monthTx) ));

        roamingCounters = monitor.roamingCounters;
        buf.append(String.format("\n Roaming Usage: Plan: %s, Day: %s, Week: %s, Month: %s",
                                 Util.humanizeSize(roamingCounters.planRx + roamingCounters.planTx),
                                 Util.humanizeSize(roamingCounters.dayRx + roamingCounters.dayTx),
                                 Util.humanizeSize(roamingCounters.weekRx + roamingCounters.weekTx),
                                 Util.humanizeSize(roamingCounters.monthRx + roamingCounters.monthTx) ));

        // The log tail is appended only for the with-log menu item, which onPrepareOptionsMenu
        // shows only when a mobile log exists.
        if (includeCountingLog) {
            buf.append("\n\n------------ Mobile traffic log -----------\n\n");
            buf.append(getText(R.string.feedbackWithLogsDesc) + "\n\n");
            final String logTail = NetworkMonitor.getMobileLogTail();
            buf.append((logTail != null) ? logTail : "(not available)");
        }

        Analytics.logClick(this, "Feedback with " + (includeCountingLog ? "Logs" : "No Logs"));

        i.putExtra(Intent.EXTRA_TEXT, buf.toString());
        // A chooser lets the user pick the mail app for the ACTION_SEND intent.
        startActivity(Intent.createChooser(i, "Send mail..."));
    }

    private void showForceDiscoveryDialog(final boolean fromMenuSelection) {
        final StringBuilder buf = new StringBuilder();
        // From the menu the warning comes first and the connectivity hint follows after a blank
        // line; a call from the OK button below passes false and shows only the hint.
        if (fromMenuSelection) {
            buf.append(getText(R.string.fmidWarn));
            }
        if (!isMobileConnected()) {
            if (buf.length() > 0) { buf.append("\n\n"); }
            buf.append(getText(R.string.fmidCheckMobileCx));
            }

        final String message = buf.toString();
        new AlertDialog.Builder(appContext).setIcon(R.drawable.app_icon).setTitle(R.string.fmidTitle)
            .setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Connectivity is checked again on OK: when it holds, mobile data is enabled;
                    // otherwise the dialog reappears with the hint only.
                    if (isMobileConnected()) {
                        Compat.setMobileDataEnabled(appContext, true);
                    } else {
                        showForceDiscoveryDialog(false);
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    Util.showToastResource(UsageReportActivity.this, R.string.cancelled, 800L);
                }
            }).create().show();
    }

    private boolean isMobileConnected() {
        // False when the device reports no mobile interface; otherwise true exactly when Wi-Fi is
        // not active.
        return (NetTypes.hasMobileInterface(appContext)) ? !NetTypes.isWifiActive(appContext) : false;
    }

    /**
     * 'Share our app' handler: email, SMS, etc.
     */
    private void shareApp() {
        // In development builds the share button opens the server test list, and only when an
        // analytics instance already exists; otherwise it does nothing.
        if (AppConstants.isDevBuild) {
            if (AnalyticsManager.peekInstance() != null) {
                final Intent selectTest = new Intent(appContext, SelectTestActivity.class);
                startActivity(selectTest);
            }
        }
        else {
            final Intent share = new Intent(Intent.ACTION_SEND);

            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareSubject));
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText));

            // Any failure to start the chooser is ignored after the click is logged.
            try {
                Analytics.logClick(this, "Share");
                startActivity(Intent.createChooser(share, getString(R.string.shareTitle)));
            } catch (final Exception e) {
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void openOptionsMenu() {
        final Configuration config = getResources().getConfiguration();
        // Screen-size values are ordered, so only XLARGE (4) passes LARGE (3) here. The shared
        // configuration is changed in place for the call and restored right after, so later code
        // sees the real layout.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // Temporarily force the screen size to large so that the menu shows
            final int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    private void updateFromIntent(final Intent intent) {
        // Extract bundle
        final Bundle b = intent.getExtras();
        // The bundle must hold every key read below; UsageStatus values are looked up by ordinal,
        // so the service and this code must agree on the enum order.
        mobileCounters = new PeriodCounters(b.getLongArray("3gdog.mobileCtrs"));
        
        final long quota = SettingsManager.getQuota();
        final long usageSum = mobileCounters.planRx + mobileCounters.planTx;
        // Remaining quota never goes negative: with a 1000 MB quota and 1200 MB used it is 0, with
        // 400 MB used it is 600 MB.
        final long remainingUsage = usageSum < quota ? (quota - usageSum) : 0L;

        final double percentUsed = b.getDouble("3gdog.percentUsed");
        final double projectedPercentUsed = b.getDouble("3gdog.projectedPercentUsed");
        final long projectedUsage = b.getLong("3gdog.projectedBytesUsed");

        final UsageStatus status = UsageStatus.values()[b.getInt("3gdog.status")];
        final String statusString = b.getString("3gdog.statusLabel");
        final int statusColor = b.getInt("3gdog.statusColor", -1);
        final CharSequence detailedStatus = b.getCharSequence("3gdog.detailedStatus");
        final UsageStatus projectedStatus = UsageStatus.values()[b.getInt("3gdog.projectedStatus")];
        final int planPeriodType = b.getInt("3gdog.planPeriodType");
        final int planPeriodValue = b.getInt("3gdog.planPeriodValue");
        // Kept in fields because openTrafficHistory needs planStartMs after this method returns.
        planStartMs = b.getLong("3gdog.planStartDateMs");
        planEndMs = b.getLong("3gdog.planEndDateMs");
        final Calendar planEnd = Util.toCalendar(planEndMs);
        final double planTimePercent = b.getDouble("3gdog.planTimePercent");

        roamingCounters = new PeriodCounters(b.getLongArray("3gdog.roamingCtrs"));
        wifiCounters = new PeriodCounters(b.getLongArray("3gdog.wifiCtrs"));

        // No projection for too long periods
        final boolean noProjection = (planPeriodType == 2) && (planPeriodValue > 60);
        
        // Usage bars
        final TextView usageBarLeftLabel = (TextView) findViewById(R.id.usageBarLeftLabel);
        usageBarLeftLabel.setTextColor(statusColor);
        usageBarLeftLabel.setText(statusString);
        
        final FreeProgressBar usageBarGraph = (FreeProgressBar) findViewById(R.id.usageBarGraph);
        // -1.0 means no projected segment; it is used whenever projectionEnabled is false, which
        // onCreate sets.
        final double projectedPercentForGraph = this.projectionEnabled ? projectedPercentUsed : -1.0;
        usageBarGraph.usedBytes = usageSum;
        usageBarGraph.leftBytes = remainingUsage;
        usageBarGraph.usedPercent = percentUsed;
        usageBarGraph.usedStatus = status;
        usageBarGraph.projectedPercent = projectedPercentForGraph;
        usageBarGraph.projectedStatus = projectedStatus;
        usageBarGraph.leftColor = 0;
        usageBarGraph.usedColor = 0;
        usageBarGraph.showText = true;
        usageBarGraph.showLeft = true;
        // The fields are assigned directly, so invalidate() is needed to redraw the bar with them.
        usageBarGraph.invalidate();

        final TextView usageBarRightLabel = (TextView) findViewById(R.id.usageBarRightLabel);
        usageBarRightLabel.setText(Util.humanizeSize(quota));

        // Time bar: adjust only the primary drawable
        final TableRow timeBar = (TableRow) findViewById(R.id.timeBar);
        // The time bar is shown only when projection is allowed and the setting enables it;
        // otherwise the row is gone.
        final boolean timeBarVisible = (noProjection == false) && SettingsManager.isShowTimeBar();
        
        if (timeBarVisible) {
            final FreeProgressBar timeBarGraph = (FreeProgressBar) findViewById(R.id.timeBarGraph);
            // The time bar takes the colour the usage bar uses for the current status, with gray
            // as fallback.
            final int timeBarColor = usageBarGraph.getColorFor(status, Color.GRAY);
            timeBarGraph.usedPercent = planTimePercent;
            timeBarGraph.usedColor = timeBarColor;
            timeBarGraph.usedStatus = timeBarGraph.projectedStatus = UsageStatus.UNDETERMINED;
            timeBarGraph.projectedPercent = -1.0;
            timeBarGraph.leftColor = 0;
            timeBarGraph.invalidate();
            final TextView timeBarLeftLabel = (TextView) findViewById(R.id.timeBarLeftLabel);
            timeBarLeftLabel.setText(R.string.timeBarLeftLabel);
            final TextView timeBarRightLabel = (TextView) findViewById(R.id.timeBarRightLabel);
            
            // Move planEnd to the start of the next day for a cleaner message
            final Calendar nextPlanEnd = (Calendar)planEnd.clone();
            // Adding one hour before taking the start of the day moves an end late in the evening
            // (23:30) to the next day's start, while an end at 10:00 stays on its own day.
            nextPlanEnd.add(Calendar.HOUR, 1);
            final Calendar planEndDay = Util.startOfDay(nextPlanEnd);
            // In portrait mode, strip the year if it is the current year
            String timeLeftString = Util.formatMediumDate(planEndDay); 
            final int endYear = planEndDay.get(Calendar.YEAR);
            // The year is dropped only in portrait and only when the end falls in the current
            // year.
            final boolean shouldStripYear = (endYear == Calendar.getInstance().get(Calendar.YEAR)) && Util.isPortrait(this);
            if (shouldStripYear) { 
                // The pattern removes the year with an optional leading " de", an optional
                // separator from ".,/-", an optional space and an optional trailing separator, so
                // the remaining text stays tidy in several locales.
                timeLeftString = timeLeftString.replaceFirst(String.format("( de)?[\\.,/-]? ?%d[\\./-]?", endYear), "");
                // In German the day is followed by a point
                if (Util.getCurrentLocale().equals(Locale.GERMAN)) {
                    timeLeftString += ".";
                }
            }
            timeBarRightLabel.setText(timeLeftString);
        }
        timeBar.setVisibility(timeBarVisible ? View.VISIBLE : View.GONE);

        // Texts
        final TextView textViewDetail = (TextView) this.findViewById(R.id.detail);
        textViewDetail.setText(detailedStatus);
        final TextView textViewProjection = (TextView) this.findViewById(R.id.projection);
        int projectionVisibility = View.GONE;

        // The projection line appears only when projection is allowed and the service sent a
        // non-negative projected percentage; above 100% it uses the critical colour, otherwise the
        // detail text's default colour.
        if ((noProjection == false) && (projectedPercentUsed >= 0)) {
            final String projectedText = Util.formatProjection(this, new Object[] { projectedPercentUsed,
                    Util.humanizeSize(projectedUsage) });
            textViewProjection.setTextColor(projectedPercentUsed > 100 ?
                                            statusColorCritical :
                                            textViewDetail.getTextColors().getDefaultColor());
            textViewProjection.setText(projectedText);
            projectionVisibility = View.VISIBLE;
        }
        textViewProjection.setVisibility(projectionVisibility);

        // Event Listeners
        this.registerForContextMenu(textViewDetail);
        // Both texts get context menus; onCreateContextMenu adds no items for their ids.
        this.registerForContextMenu(textViewProjection);

        final ContextTouchListener ctl = new ContextTouchListener(this);
        textViewDetail.setOnTouchListener(ctl);
        textViewProjection.setOnTouchListener(ctl);

        // ==== General counters tables ====
        final boolean shouldHideDays = (planPeriodType == 0) && (planPeriodValue == 1);
        
        // QUOTA ROW
        TextView tv = (TextView) findViewById(R.id.planRxValue);
        tv.setText(Util.humanizeSize(mobileCounters.planRx));
        tv = (TextView) findViewById(R.id.planTxValue);
        tv.setText(Util.humanizeSize(mobileCounters.planTx));
        tv = (TextView) findViewById(R.id.planTotalValue);
        // Only the mobile plan total is coloured by status; highlightRow and unhighlightRow skip
        // that cell's text colour on rowPlan so this colour survives row selection.
        tv.setTextColor(statusColor);
        tv.setText(Util.humanizeSize(mobileCounters.planRx + mobileCounters.planTx));

        // DAY ROW
        final TextView dayLabel = (TextView) findViewById(R.id.dayLabel);
        final TextView dayRxValue = (TextView) findViewById(R.id.dayRxValue);
        final TextView dayTxValue = (TextView) findViewById(R.id.dayTxValue);
        final TextView dayTotalValue = (TextView) findViewById(R.id.dayTotalValue);

        // When planPeriodType is 0 and planPeriodValue is 1 the day rows are hidden in all three
        // tables and their values are not written.
        int visibility = (shouldHideDays) ? View.GONE : View.VISIBLE;
        dayLabel.setVisibility(visibility);
        dayRxValue.setVisibility(visibility);
        dayTxValue.setVisibility(visibility);
        dayTotalValue.setVisibility(visibility);

        if (shouldHideDays == false) {
            dayRxValue.setText(Util.humanizeSize(mobileCounters.dayRx));
            dayTxValue.setText(Util.humanizeSize(mobileCounters.dayTx));
            dayTotalValue.setText(Util.humanizeSize(mobileCounters.dayRx + mobileCounters.dayTx));
        }

        // Week
        tv = (TextView) findViewById(R.id.weekRxValue);
        tv.setText(Util.humanizeSize(mobileCounters.weekRx));
        tv = (TextView) findViewById(R.id.weekTxValue);
        tv.setText(Util.humanizeSize(mobileCounters.weekTx));
        tv = (TextView) findViewById(R.id.weekTotalValue);
        tv.setText(Util.humanizeSize(mobileCounters.weekRx + mobileCounters.weekTx));

        // Month
        tv = (TextView) findViewById(R.id.monthRxValue);
        tv.setText(Util.humanizeSize(mobileCounters.monthRx));
        tv = (TextView) findViewById(R.id.monthTxValue);
        tv.setText(Util.humanizeSize(mobileCounters.monthTx));
        tv = (TextView) findViewById(R.id.monthTotalValue);
        tv.setText(Util.humanizeSize(mobileCounters.monthRx + mobileCounters.monthTx));

        // ====== EVENT LISTENERS ======
        this.registerRowListeners(R.id.rowPlan);
        this.registerRowListeners(R.id.rowDay);
        this.registerRowListeners(R.id.rowWeek);
        this.registerRowListeners(R.id.rowMonth);

        this.registerRowListeners(R.id.rowPlanWifi);
        this.registerRowListeners(R.id.rowDayWifi);
        this.registerRowListeners(R.id.rowWeekWifi);
        this.registerRowListeners(R.id.rowMonthWifi);

        this.registerRowListeners(R.id.rowPlanRoaming);
        this.registerRowListeners(R.id.rowDayRoaming);
        this.registerRowListeners(R.id.rowWeekRoaming);
        this.registerRowListeners(R.id.rowMonthRoaming);

        //
        // WIFI - INFORMATION
        //
        // QUOTA ROW
        tv = (TextView) findViewById(R.id.planRxValueWifi);
        // Wi-Fi and roaming totals keep their layout colour; only the mobile plan total follows
        // the status.
        tv.setText(Util.humanizeSize(wifiCounters.planRx));
        tv = (TextView) findViewById(R.id.planTxValueWifi);
        tv.setText(Util.humanizeSize(wifiCounters.planTx));
        tv = (TextView) findViewById(R.id.planTotalValueWifi);
        tv.setText(Util.humanizeSize(wifiCounters.planRx + wifiCounters.planTx));

        // DAY ROW
        final TextView dayLabelWifi = (TextView) findViewById(R.id.dayLabelWifi);
        final TextView dayRxWifiValue = (TextView) findViewById(R.id.dayRxValueWifi);
        final TextView dayTxWifiValue = (TextView) findViewById(R.id.dayTxValueWifi);
        final TextView dayTotalWifiValue = (TextView) findViewById(R.id.dayTotalValueWifi);

        visibility = (shouldHideDays) ? View.GONE : View.VISIBLE;
        dayLabelWifi.setVisibility(visibility);
        dayRxWifiValue.setVisibility(visibility);
        dayTxWifiValue.setVisibility(visibility);
        dayTotalWifiValue.setVisibility(visibility);

        if (shouldHideDays == false) {
            dayRxWifiValue.setText(Util.humanizeSize(wifiCounters.dayRx));
            dayTxWifiValue.setText(Util.humanizeSize(wifiCounters.dayTx));
            dayTotalWifiValue.setText(Util.humanizeSize(wifiCounters.dayRx + wifiCounters.dayTx));
        }

        // Week
        tv = (TextView) findViewById(R.id.weekRxValueWifi);
        tv.setText(Util.humanizeSize(wifiCounters.weekRx));
        tv = (TextView) findViewById(R.id.weekTxValueWifi);
        tv.setText(Util.humanizeSize(wifiCounters.weekTx));
        tv = (TextView) findViewById(R.id.weekTotalValueWifi);
        tv.setText(Util.humanizeSize(wifiCounters.weekRx + wifiCounters.weekTx));

        // Month
        tv = (TextView) findViewById(R.id.monthRxValueWifi);
        tv.setText(Util.humanizeSize(wifiCounters.monthRx));
        tv = (TextView) findViewById(R.id.monthTxValueWifi);
        tv.setText(Util.humanizeSize(wifiCounters.monthTx));
        tv = (TextView) findViewById(R.id.monthTotalValueWifi);
        tv.setText(Util.humanizeSize(wifiCounters.monthRx + wifiCounters.monthTx));
        
        //
        // ROAMING - INFORMATION
        //
        // QUOTA ROW
        tv = (TextView) findViewById(R.id.planRxValueRoaming);
        tv.setText(Util.humanizeSize(roamingCounters.planRx));
        tv = (TextView) findViewById(R.id.planTxValueRoaming);
        tv.setText(Util.humanizeSize(roamingCounters.planTx));
        tv = (TextView) findViewById(R.id.planTotalValueRoaming);
        tv.setText(Util.humanizeSize(roamingCounters.planRx + roamingCounters.planTx));

        // DAY ROW
        final TextView dayLabelRoaming = (TextView) findViewById(R.id.dayLabelRoaming);
        final TextView dayRxRoamingValue = (TextView) findViewById(R.id.dayRxValueRoaming);
        final TextView dayTxRoamingValue = (TextView) findViewById(R.id.dayTxValueRoaming);
        final TextView dayTotalRoamingValue = (TextView) findViewById(R.id.dayTotalValueRoaming);

        visibility = (shouldHideDays) ? View.GONE : View.VISIBLE;
        dayLabelRoaming.setVisibility(visibility);
        dayRxRoamingValue.setVisibility(visibility);
        dayTxRoamingValue.setVisibility(visibility);
        dayTotalRoamingValue.setVisibility(visibility);

        if (shouldHideDays == false) {
            dayRxRoamingValue.setText(Util.humanizeSize(roamingCounters.dayRx));
            dayTxRoamingValue.setText(Util.humanizeSize(roamingCounters.dayTx));
            dayTotalRoamingValue.setText(Util.humanizeSize(roamingCounters.dayRx + roamingCounters.dayTx));
        }

        // Week
        tv = (TextView) findViewById(R.id.weekRxValueRoaming);
        tv.setText(Util.humanizeSize(roamingCounters.weekRx));
        tv = (TextView) findViewById(R.id.weekTxValueRoaming);
        tv.setText(Util.humanizeSize(roamingCounters.weekTx));
        tv = (TextView) findViewById(R.id.weekTotalValueRoaming);
        tv.setText(Util.humanizeSize(roamingCounters.weekRx + roamingCounters.weekTx));

        // Month
        tv = (TextView) findViewById(R.id.monthRxValueRoaming);
        tv.setText(Util.humanizeSize(roamingCounters.monthRx));
        tv = (TextView) findViewById(R.id.monthTxValueRoaming);
        tv.setText(Util.humanizeSize(roamingCounters.monthTx));
        tv = (TextView) findViewById(R.id.monthTotalValueRoaming);
        tv.setText(Util.humanizeSize(roamingCounters.monthRx + roamingCounters.monthTx));

        // ========================
        final LinearLayout freeUsageGraph = (LinearLayout) UsageReportActivity.this.findViewById(R.id.freeUsageGraph);
        // Each section follows its own layout setting, the ones edited in the layout dialog opened
        // from bLayout.
        visibility = (SettingsManager.isMslGraphVisible() == true) ? View.VISIBLE : View.GONE;
        freeUsageGraph.setVisibility(visibility);

        final LinearLayout textualReport = (LinearLayout) UsageReportActivity.this.findViewById(R.id.textualReport);
        visibility = (SettingsManager.isMslTextVisible() == true) ? View.VISIBLE : View.GONE;
        textualReport.setVisibility(visibility);
               
        final ListView lvAppList = (ListView) findViewById(R.id.lvAppList);
        visibility = (SettingsManager.isMslUbaVisible() == true) ? View.VISIBLE : View.GONE;
        lvAppList.setVisibility(visibility);

        final LinearLayout ubaNewFeature = (LinearLayout) UsageReportActivity.this.findViewById(R.id.newUbaFeature);
        // The new-feature banner appears only while per-app usage is available, the introduction
        // flag is set and the per-app list is hidden.
        ubaNewFeature.setVisibility((AppUsageUpdater.isAvailable(appContext) && SettingsManager.isUbaIntroduce() &&
                                     (SettingsManager.isMslUbaVisible() == false)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Refresh the list of active apps and update their progress bars.
     **/
    private void refreshAppList() {
        final ListView lvUsageByApp =
            (ListView) findViewById(R.id.lvAppList);
        final TextView tvUbaDisabled = (TextView) findViewById(R.id.tvUbaDisabled);

        // Three cases: per-app data available and enabled shows the list; a network-stats source
        // without data shows a tappable notice asking for permission; anything else hides both.
        if (AppUsageUpdater.hasMobileUsage(appContext) && SettingsManager.isMslUbaVisible()) {
            lvUsageByApp.setVisibility(View.VISIBLE);
            tvUbaDisabled.setVisibility(View.GONE);
            // Until the first data arrives the list is made visible but left unchanged.
            if (mobileCounters != null) {
                // The array passes the counters in mobile, roaming, Wi-Fi order to recomputeUsage.
                final PeriodCounters[] counters = { mobileCounters, roamingCounters, wifiCounters };
                final List<AppUsage> activeApps = appUsageUpdater.listActiveApps(networkType, period);
                final StdAppUsageUpdater updater = appUsageUpdater;
                final StdAppUsageUpdater.UnaccountedUsage unaccounted = updater.getUnaccounted(period, networkType);
                updater.recomputeUsage(counters);
                final StdAppUsageUpdater.LimitStatus status = StdAppUsageUpdater.UnaccountedUsage.getStatus(unaccounted);
                // Traffic not assigned to any app is appended as its own row only when its status
                // reports the limit exceeded.
                if (status.exceeded == true) {
                    activeApps.add(unaccounted);
                }
                final long[] rxtx = new long[] { status.usedBytes, status.remainingBytes };
                // Used plus remaining bytes is the denominator of each row's percentage in
                // UsageAdapter.
                final long rxtxPeriodBytes = rxtx[0] + rxtx[1];
                        
                final List<AppUsage> sortedAppList = appUsageUpdater.sortByUsage(networkType, period, activeApps);
                        
                // The adapter is replaced only when the list is at its top or a rebuild was
                // requested, so a scrolled list keeps its position on routine updates.
                if ((lvUsageByApp.getFirstVisiblePosition() <= 0) || appListNeedsRefresh) {
                    appListNeedsRefresh = false;
                    lvUsageByApp.setAdapter(new UsageAdapter(this, sortedAppList, this.period, networkType, rxtxPeriodBytes));
                    lvUsageByApp.setOnItemClickListener(appItemClickListener);
                }
            }
        }
        else if (AppUsageUpdater.usesNetworkStats(appContext) && SettingsManager.isMslUbaVisible()) {
            tvUbaDisabled.setVisibility(View.VISIBLE);
            tvUbaDisabled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Tapping the notice always shows the permission request, and
                    // permissionCallback hides the banner if the user chooses never to be asked.
                    NetworkStatsAdapter.showPermissionRequest(UsageReportActivity.this,
                            NetworkStatsAdapter.AndroidVersion.NOUGAT, NetworkStatsAdapter.DialogMode.SHOW_ALWAYS, permissionCallback);
                }
            });
            lvUsageByApp.setVisibility(View.GONE);
        }
        else {
            lvUsageByApp.setVisibility(View.GONE);
            tvUbaDisabled.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the specified row to react to clicks by highlighting it.
     */
    private void registerRowListeners(final int tvId) {
        final TableRow trow = (TableRow) findViewById(tvId);
        // Registering each row lets a long press open the row's counter menu from
        // onCreateContextMenu.
        this.registerForContextMenu(trow);

        trow.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                // Touching a row selects it and its period before the context menu opens;
                // returning false leaves the event to the row's own handling.
                highlightRow((TableRow) v);
                setPeriod(periodOfRow(v));
                return false;
            }
        });

        trow.setOnClickListener(new View.OnClickListener() {
            // Setting a click listener makes the row clickable, so it consumes the touch sequence
            // it starts.
            public void onClick(final View v) { }
        });
    }
 
    /**
     * Returns null for any view that is not one of the twelve table rows; setPeriod ignores
     * null.
     */
    private static PeriodCounters.Period periodOfRow(View row) {
        switch (row.getId()) {
        case R.id.rowPlan:
        case R.id.rowPlanWifi:
        case R.id.rowPlanRoaming:
            return PeriodCounters.Period.PLAN;
        case R.id.rowDay:
        case R.id.rowDayWifi:
        case R.id.rowDayRoaming:
            return PeriodCounters.Period.DAY;
        case R.id.rowWeek:
        case R.id.rowWeekWifi:
        case R.id.rowWeekRoaming:
            return PeriodCounters.Period.WEEK;
        case R.id.rowMonth:
        case R.id.rowMonthWifi:
        case R.id.rowMonthRoaming:
            return PeriodCounters.Period.MONTH;
        default:
            break;
        }
        return null;
    }

    private void setPeriod(final PeriodCounters.Period newPeriod) {
        
        // Null and the current period are ignored, so repeated touches on one row do not rebuild
        // the list.
        if ((newPeriod != null) && (newPeriod != this.period)) {
            this.period = newPeriod;
            appListNeedsRefresh = true;
            refreshAppList();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        Log.i(TAG, "onCreateContextMenu called");

        // Rows of all three tables map to the same item per period; the chosen dialog then uses
        // the network type of the current tab.
        int viewId = v.getId();

        switch (viewId) {
        case R.id.rowPlan:
        case R.id.rowPlanWifi:
        case R.id.rowPlanRoaming:
            menu.add(Menu.NONE, MENU_UPDATE_QUOTA_CTR, 0, getString(R.string.setQuotaCtr));
            break;
        case R.id.rowDay:
        case R.id.rowDayWifi:
        case R.id.rowDayRoaming:
            menu.add(Menu.NONE, MENU_UPDATE_TODAY_CTR, 0, getString(R.string.setTodayCtr));
            break;
        case R.id.rowWeek:
        case R.id.rowWeekWifi: 
        case R.id.rowWeekRoaming:
            menu.add(Menu.NONE, MENU_UPDATE_WEEK_CTR, 0, getString(R.string.setWeekCtr));
            break;
        case R.id.rowMonth:
        case R.id.rowMonthWifi:
        case R.id.rowMonthRoaming:
            menu.add(Menu.NONE, MENU_UPDATE_MONTH_CTR, 0, getString(R.string.setMonthCtr));
            break;
        default:
            break;
        }

        // Cancel is added only after a row item, so views without row items get an empty menu.
        if (menu.size() > 0) {
            menu.add(Menu.NONE, MENU_CANCEL, 0, getString(R.string.cancel));
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items handled here count as consumed; unknown ids go to the superclass.
        boolean consumed = true;
        switch (item.getItemId()) {
        case MENU_CANCEL:
            break;
        case MENU_TRAFFIC_HISTORY:
            openTrafficHistory();
            break;
        case MENU_UPDATE_QUOTA_CTR:
            showSetPlanCountersDialog();
            break;
        case MENU_UPDATE_TODAY_CTR:
            showSetTodayCountersDialog();
            break;
        case MENU_UPDATE_WEEK_CTR:
            showSetWeekCountersDialog();
            break;
        case MENU_UPDATE_MONTH_CTR:
            showSetMonthCountersDialog();
            break;
        case MENU_REFRESH_NOW:
            refreshNow();
            break;
        default:
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /** ======== Universal Menu ========= **/

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The options menu comes from the resource; its items are adjusted in onPrepareOptionsMenu
        // each time it opens.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        final MenuItem enableDisableMobileItem = menu.findItem(R.id.enableDisableMobile);
        // The toggle's label and icon show the action the tap will perform; the item is hidden
        // when no disabler is available.
        if (mobileDisabler.isAvailable()) {
            final boolean mobileDisabled =
                mobileDisabler.getState() == NetworkDisabler.NetworkState.DISABLED;
            final int redId = mobileDisabled ? R.string.enableMobile
                : R.string.disableMobile;
            final int iconId = mobileDisabled ? R.drawable.mobile_disabled
                : R.drawable.mobile_enabled;
            enableDisableMobileItem.setTitle(redId);
            enableDisableMobileItem.setIcon(iconId);
        } else {
            enableDisableMobileItem.setEnabled(false);
            enableDisableMobileItem.setVisible(false);
        }

        // The counter items stay disabled until all three counter sets exist, because the
        // set-counters dialogs read fields of all three.
        final boolean haveCounters = mobileCounters != null && wifiCounters != null && roamingCounters != null;
        menu.findItem(R.id.setQuotaCtr).setEnabled(haveCounters);
        menu.findItem(R.id.setTodayCtr).setEnabled(haveCounters);
        menu.findItem(R.id.setWeekCtr).setEnabled(haveCounters);
        menu.findItem(R.id.setMonthCtr).setEnabled(haveCounters);
        menu.findItem(R.id.resetAllCtrs).setEnabled(haveCounters);

        // The with-log feedback item is shown only when a mobile log exists.
        menu.findItem(R.id.feedbackWithCountingLog).setVisible(NetworkMonitor.hasMobileLog());

        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed = true;
        switch (item.getItemId()) {
        case R.id.refreshNow:
            refreshNow();
            break;
        case R.id.enableDisableMobile:
            assert mobileDisabler.isAvailable();
            // Tapping flips the current state through the disabler with a manual-change message;
            // any other state does nothing.
            switch (mobileDisabler.getState()) {
            case DISABLED:
                mobileDisabler.notifyEnabled(getString(R.string.mobileManuallyEnabled), false);
                break;
            case ENABLED:
                mobileDisabler.notifyDisabled(getString(R.string.mobileManuallyDisabled), false, false);
                break;
            default:
                break;
            }
            break;
        case R.id.trafficHistory:
            openTrafficHistory();
            break;
        case R.id.setQuotaCtr:
            showSetPlanCountersDialog();
            break;
        case R.id.setTodayCtr:
            showSetTodayCountersDialog();
            break;
        case R.id.setWeekCtr:
            showSetWeekCountersDialog();
            break;
        case R.id.setMonthCtr:
            showSetMonthCountersDialog();
            break;
        case R.id.resetAllCtrs:
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Reset all Counters menu option chosen");
            }
            // Resetting all counters asks first; ResetAllCountersListener runs on confirmation.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.app_icon)
                .setTitle(R.string.appName).setMessage(R.string.resetAllCtrsPrompt).setPositiveButton(R.string.bReset,
                    new ResetAllCountersListener(this)).setNegativeButton(R.string.cancel, null);
            builder.create().show();
            break;
        case R.id.backup:
            // Cleared first so a failed creation leaves no stale file; the break in the catch
            // leaves the switch before the confirmation dialog.
            pendingBackupFile = null;
            try {
                pendingBackupFile = backupManager.createBackupFile();
            } catch (final Exception e) {
                final String msg = e.getMessage();
                Log.e(TAG, "doBackup: " + msg);
                Util.showDialog(this, msg);
                break;
            }

            final LayoutInflater dialogInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View innerView = dialogInflater.inflate(R.layout.backup_dialog, (ViewGroup) findViewById(R.id.root));
            ((TextView) innerView.findViewById(R.id.backupAlertMsg)).
                setText(Util.formatHtml(this, R.string.backupAlertMsg));
            // The dialog's listeners receive the activity so they can use pendingBackupFile.
            new AlertDialog.Builder(this).setIcon(R.drawable.app_icon)
                .setView(innerView).setTitle(R.string.backupAlertTitle)
                .setNegativeButton(R.string.cancel, new BackupCancelListener(this))
                .setPositiveButton(R.string.lBackup, new BackupConfirmListener(this)).create().show();

            break;
        case R.id.restore:
            restoreFromSdCard();
            break;
        case R.id.share:
            shareApp();
            break;
        case R.id.feedback:
            sendFeedback(false);
            break;
        case R.id.feedbackWithCountingLog:
            sendFeedback(true);
            break;
        case R.id.forceMobileInterfaceDiscovery:
            showForceDiscoveryDialog(true);
            break;
        case R.id.about:
            showAboutDialog();
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private void refreshNow() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Refresh Now requested");
        }
        sendRefreshBroadcast();
        Util.showToastResource(this, R.string.refreshing, 500L);
        // The flag makes the next data arrival rebuild the list adapter even if the list is
        // scrolled.
        this.appListNeedsRefresh = true;
    }

    final void sendRefreshBroadcast() {
        // The reply comes back as the NET_DATA_CHANGED broadcast handled by dataChangeReceiver.
        sendBroadcast(new Intent("net.cyronor.android.g3watchdog.ACTION_REFRESH_NOW"));
    }

    /** Runs the backup task on the given file. */
    void startBackup(final File file) {
        // The task receives the file as a one-element array.
        new BackupTask(this).execute(new File[] { file });
    }

    /** Runs the restore task from the given backup file. */
    void startRestore(final File file, final Calendar backupDate) {
        new RestoreTask(this, file, backupDate).execute(new Void[0]);
    }

    /** Sends a counters action as an ordered broadcast, as the Set and Reset buttons do. */
    static void runCounterAction(final UsageReportActivity act, final String action, final long rxValue, final long txValue, final int msgId) {
        final Intent intent = new Intent(action);
        // The extras match the ones the set-counters dialog sends, so callers use the same actions
        // and values.
        intent.putExtra("rxValue", rxValue).putExtra("txValue", txValue);
        Util.showHourGlass(act);
        // The ordered broadcast starts with RESULT_OK, and CounterActionResultReceiver receives
        // the final result with msgId after the hourglass shown above.
        act.sendOrderedBroadcast(intent, null, new CounterActionResultReceiver(act, msgId), null, Activity.RESULT_OK, null, null);
    }

    private void restoreFromSdCard() {
        final File backups[] = backupManager.listBackupFiles();
        // A null listing is reported as nothing to restore, through a dialog and an info log.
        if (backups == null) {
            final String msg = getString(R.string.nothingToRestoreFromSdCard);
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "doRestore: " + msg);
            }
            Util.showDialog(this, msg);
        } else {
            // Build backup options menu:
            final String[] options = new String[backups.length];
            for (int i = 0; i < backups.length; i++) {
                // Each entry is labelled with the date parsed from its backup file, in listing
                // order, so item i matches backups[i].
                options[i] = Util.formatLongDateShortTime(DbBackupManager.parseBackupDate(backups[i]));
            }
            new AlertDialog.Builder(this).setTitle(R.string.restoreSelectFileTitle).setIcon(R.drawable.app_icon)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int i) {
                        Analytics.logClick(UsageReportActivity.this, "Restore Usage");
                        final File backup = backups[i];
                        final Calendar cal = DbBackupManager.parseBackupDate(backup);
                        final String backupFriendlyDate = Util.formatMediumDateLongTime(cal);
                        
                        final LayoutInflater dialogInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        final View innerView = dialogInflater.inflate(R.layout.restore_dialog, (ViewGroup) findViewById(R.id.root));
                        ((TextView) innerView.findViewById(R.id.restoreAlertMsg)).
                            setText(Util.formatHtml(UsageReportActivity.this, R.string.restoreAlertMsg, backupFriendlyDate));
                        // Warn when the backup is not more recent than the start of today
                        ((TextView) innerView.findViewById(R.id.restoreAlertWarning)).
                            setVisibility(cal.after(Util.getTodayStart()) ? View.GONE : View.VISIBLE);
                        
                        new AlertDialog.Builder(UsageReportActivity.this).setIcon(R.drawable.app_icon)
                                .setView(innerView).setTitle(R.string.restoreAlertTitle)
                                .setNegativeButton(R.string.cancel, new RestoreCancelListener(UsageReportActivity.this))
                                .setPositiveButton(R.string.lRestore, new RestoreConfirmListener(UsageReportActivity.this, backup, cal))
                                .create().show();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    /**
     * Context-menu item ids, separate from the R.id values of the options menu;
     * onContextItemSelected dispatches on them.
     */
    private static final int MENU_REFRESH_NOW = 6;
    private static final int MENU_UPDATE_QUOTA_CTR = 2;
    private static final int MENU_UPDATE_TODAY_CTR = 3;
    private static final int MENU_UPDATE_WEEK_CTR = 4;
    private static final int MENU_UPDATE_MONTH_CTR = 5;
    private static final int MENU_CANCEL = 0;
    private static final int MENU_TRAFFIC_HISTORY = 1;

    private void showSetPlanCountersDialog() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Set Plan counters menu option chosen");
        }
        // Each set-counters entry point passes its period's rx and tx for all three networks plus
        // the three matching actions, so the dialog can switch networks without reading the fields
        // again; all three counter sets must be non-null.
        showSetCountersDialog(R.string.setQuotaCtrTitle,
                              this.mobileCounters.planRx,
                              this.mobileCounters.planTx,
                              this.wifiCounters.planRx,
                              this.wifiCounters.planTx,
                              this.roamingCounters.planRx,
                              this.roamingCounters.planTx,
                              "net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_PLAN_CTRS",
                              "net.cyronor.android.g3watchdog.ACTION_SET_WIFI_PLAN_CTRS",
                              "net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_PLAN_CTRS");
    }

    private void showSetMonthCountersDialog() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Set month's Counters menu option chosen");
        }

        showSetCountersDialog(R.string.setMonthCtrTitle,
                              this.mobileCounters.monthRx,
                              this.mobileCounters.monthTx,
                              this.wifiCounters.monthRx,
                              this.wifiCounters.monthTx,
                              this.roamingCounters.monthRx,
                              this.roamingCounters.monthTx,
                              "net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_MONTH_CTRS",
                              "net.cyronor.android.g3watchdog.ACTION_SET_WIFI_MONTH_CTRS",
                              "net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_MONTH_CTRS");
    }

    private void showSetWeekCountersDialog() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Set week's counters menu option chosen");
        }

        showSetCountersDialog(R.string.setWeekCtrTitle,
                              this.mobileCounters.weekRx,
                              this.mobileCounters.weekTx,
                              this.wifiCounters.weekRx,
                              this.wifiCounters.weekTx,
                              this.roamingCounters.weekRx,
                              this.roamingCounters.weekTx,
                              "net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_WEEK_CTRS",
                              "net.cyronor.android.g3watchdog.ACTION_SET_WIFI_WEEK_CTRS",
                              "net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_WEEK_CTRS");
    }

    private void showSetTodayCountersDialog() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Set Today's counters menu option chosen");
        }

        showSetCountersDialog(R.string.setTodayCtrTitle,
                              this.mobileCounters.dayRx,
                              this.mobileCounters.dayTx,
                              this.wifiCounters.dayRx,
                              this.wifiCounters.dayTx,
                              this.roamingCounters.dayRx,
                              this.roamingCounters.dayTx,
                              "net.cyronor.android.g3watchdog.ACTION_SET_MOBILE_DAY_CTRS",
                              "net.cyronor.android.g3watchdog.ACTION_SET_WIFI_DAY_CTRS",
                              "net.cyronor.android.g3watchdog.ACTION_SET_ROAMING_DAY_CTRS");
    }

    private void openTrafficHistory() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Traffic History menu option chosen");
        }
        final Intent i = new Intent(getApplicationContext(), TrafficHistoryActivity.class);
        // The traffic history activity receives the current plan start, 0 before the first data
        // update.
        i.putExtra("3gdog.planStartDateMs", planStartMs);
        startActivity(i);
    }

    private void showAboutDialog() {
        final LayoutInflater dialogInflater = getLayoutInflater();
        final View innerView = dialogInflater.inflate(R.layout.about, (ViewGroup) findViewById(R.id.root));
        ((TextView) innerView.findViewById(R.id.version)).setText(Util.getAppVersion());
        final TextView phone = (TextView) innerView.findViewById(R.id.phone);
        final String model = Build.MODEL;
        final String modelPlatform = String.format("%s (Android %s)", ((model != null) ? model : "(Unknown)"), Build.VERSION.RELEASE);
        phone.setText(modelPlatform);
        ((TextView) innerView.findViewById(R.id.mobileInterface)).setText(NetTypes.getMobileInterface(this));
        ((TextView) innerView.findViewById(R.id.wifiInterface)).setText(NetTypes.getWifiInterface(this));
        ((TextView) innerView.findViewById(R.id.wimaxInterface)).setText(NetTypes.getWimaxInterface(this));
        final TextView tether = (TextView) innerView.findViewById(R.id.tetheredInterfaces);
        final String[] tetheredIfaces = NetTypes.getTetheredInterfaces(this.appContext);
        // Tethered interfaces read "(unknown)" when the query returns null; a missing VPN
        // interface leaves the field empty.
        tether.setText((tetheredIfaces != null) ? Util.arrayToString(tetheredIfaces) : "(unknown)");
        final TextView vpnIfaceUi = (TextView) innerView.findViewById(R.id.vpnInterface);
        final String vpnIface = NetTypes.getVpnInterface(appContext);
        vpnIfaceUi.setText((vpnIface != null) ? vpnIface : "");
        
        final LinearLayout candidateInterfacesTable = (LinearLayout) innerView.findViewById(R.id.llCandidateInterfaces);
        candidateInterfacesTable.setVisibility(View.VISIBLE);
        ((TextView) candidateInterfacesTable.findViewById(R.id.candidateInterfaces)).setText(candidateInterfacesText());

        ((TextView) innerView.findViewById(R.id.ubaStatsMethod)).setText(ubaStatsMethodText());
        ((TextView) innerView.findViewById(R.id.apiAvailability)).setText(apiAvailabilityText());
        
        final TextView termsOfService = ((TextView) innerView.findViewById(R.id.termsOfService));
        termsOfService.setText("http://app.example/terms-of-service");
        final TextView privacyPolicy = ((TextView) innerView.findViewById(R.id.privacyPolicy));
        privacyPolicy.setText("http://app.example/privacy-policy/");

        ((LinearLayout) innerView.findViewById(R.id.llWhiteIconsNote)).
            setVisibility((SdkFlags.sdkInt < Build.VERSION_CODES.LOLLIPOP_MR1) ? View.GONE : View.VISIBLE);
        
        // Add HTML links in place of the URLs
        Linkify.addLinks(((TextView) innerView.findViewById(R.id.aboutDesc1)), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        // Links are added after the texts are set, so the addresses in them can be tapped.
        Linkify.addLinks(((TextView) innerView.findViewById(R.id.aboutDesc2)), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        Linkify.addLinks(((TextView) innerView.findViewById(R.id.author)), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        Linkify.addLinks(((TextView) innerView.findViewById(R.id.credits)), Linkify.WEB_URLS);
        Linkify.addLinks(((TextView) innerView.findViewById(R.id.versionHistory)), Linkify.WEB_URLS);
        Linkify.addLinks(termsOfService, Linkify.WEB_URLS);
        Linkify.addLinks(privacyPolicy, Linkify.WEB_URLS);

        new AlertDialog.Builder(UsageReportActivity.this).setView(innerView).setIcon(R.drawable.app_icon).setTitle(R.string.aboutTitle)
            .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.bFeedback, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    sendFeedback(false);
                }
            }).create().show();

        // The view event is logged after the dialog is shown.
        Analytics.logEvent(this, "View", "About", null);
    }

    private static String candidateInterfacesText() {
        final List<String> candidates = NetTypes.getCandidateInterfaces(true);
        // A null candidate list is reported as "(undetermined)".
        return candidates == null ? "(undetermined)" : Util.arrayToString(candidates.toArray());
    }
    
    private String ubaStatsMethodText() {
        String method;
        // Network statistics take precedence; otherwise the active source's name is reported, and
        // on Nougat and later as "None" plus its first letter in brackets, so a source named
        // "Proc" gives "None [P]".
        if (AppUsageUpdater.isAvailable(appContext)) {
            if (NetworkMonitor.isNetworkStatsAvailable(appContext)) {
                method = "use Api 6.0+";
            }
            else {
                final AppUsageUpdater aup = AppUsageUpdater.getInstance(this);
                String activeMethod = aup.activeSource != null ? aup.activeSource.getName() : null;
                if (SdkFlags.isNougat) {
                    method = "None" +  (activeMethod != null ? String.format(" [%c]", activeMethod.charAt(0)) : "");
                }
                else {
                    method = activeMethod != null ? activeMethod : "None";
                }
            }
        }
        else {
            method = "(Not supported)";
        }
        return method;
    }

    private String apiAvailabilityText() {
        String apiAvailability;   
        // Each level is checked in turn: platform support, usage access, then the stored
        // per-interface flags for 0, 1 and 6, labelled Mobile, Wifi and Wimax.
        if (NetworkStatsAdapter.isSupported()) {
            if (NetworkStatsAdapter.hasUsageAccess(appContext)) {
                final boolean availableForMobile =
                    TechParams.getBoolean(appContext, NetworkStatsAdapter.availabilityKey(0), false);
                final boolean availableForWifi = 
                    TechParams.getBoolean(appContext, NetworkStatsAdapter.availabilityKey(1), false);
                final boolean availableForWimax = 
                    TechParams.getBoolean(appContext, NetworkStatsAdapter.availabilityKey(6), false);

                if (availableForMobile || availableForWifi || availableForWimax) {
                    List<String> interfaces = new ArrayList<String>();
                    if (availableForMobile) { interfaces.add("Mobile"); }
                    if (availableForWifi) { interfaces.add("Wifi"); }
                    if (availableForWimax) { interfaces.add("Wimax"); }
                    String listAvailApis = "(";
                    for (String ifaceType : interfaces) {
                        listAvailApis += ifaceType + ", ";
                    }
                    // The last two characters drop the trailing ", ": mobile and Wi-Fi give
                    // "(Mobile, Wifi, " trimmed to "(Mobile, Wifi)".
                    listAvailApis = listAvailApis.substring(0, listAvailApis.length() - 2) + ")";
                    apiAvailability = "Available " + listAvailApis;
                }
                else {
                    apiAvailability =  "Not available";
                }
            }
            else {
                apiAvailability = "Permission not granted";
            }
        }
        else {
            apiAvailability = "Not supported";
        }
        return apiAvailability;
    }

    private void showSetCountersDialog(final int titleId,
                                       final long mobileRx,
                                       final long mobileTx,
                                       final long wifiRx,
                                       final long wifiTx,
                                       final long roamingRx,
                                       final long roamingTx,
                                       final String setMobileCountersAction,
                                       final String setWifiCountersAction,
                                       final String setRoamingCountersAction)
    {
        final View contents = getLayoutInflater()
               .inflate(R.layout.set_counters, (ViewGroup) this.findViewById(R.id.root));

        // One adapter feeds both spinners, so rx and tx offer the same unit list in the same order
        // as unitFactors.
        final ArrayAdapter<CharSequence> unitAdapter = ArrayAdapter.createFromResource(this,
                R.array.units, android.R.layout.simple_spinner_item);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final EditText rxDataValue =
            (EditText) contents.findViewById(R.id.rxDataValue);
        final Spinner rxUnitValue =
            (Spinner) contents.findViewById(R.id.rxUnitSpinner);
        rxUnitValue.setAdapter(unitAdapter);
        final EditText txDataValue =
            (EditText) contents.findViewById(R.id.txDataValue);
        final Spinner txUnitValue = (Spinner) contents
                .findViewById(R.id.txUnitSpinner);
        txUnitValue.setAdapter(unitAdapter);

        final RadioGroup usageType =
            (RadioGroup) contents.findViewById(R.id.rgUsageType);
        final RadioButton mobileStateSelect =
            (RadioButton) contents.findViewById(R.id.rbMobile);
        final RadioButton wifiStateSelect =
            (RadioButton) contents.findViewById(R.id.rbWifi);
        final RadioButton roamingStateSelect =
            (RadioButton) contents.findViewById(R.id.rbRoaming);

        // Initialize the dialog from the selected network type
        switch (networkType) {
        case LOCAL:
            // The dialog opens on the current tab's network, and the fields show that network's
            // values split into number and unit.
            mobileStateSelect.setChecked(true);
            mobileStateSelect.setTextAppearance(this, R.style.sudSelectedUsageType);
            setRxUnitFields(rxDataValue, rxUnitValue, mobileRx);
            setTxUnitFields(txDataValue, txUnitValue, mobileTx);
            break;
            
        case WIFI:
            wifiStateSelect.setChecked(true);
            wifiStateSelect.setTextAppearance(this, R.style.sudSelectedUsageType);
            setRxUnitFields(rxDataValue, rxUnitValue, wifiRx);
            setTxUnitFields(txDataValue, txUnitValue, wifiTx);
            break;

        case ROAMING:
            roamingStateSelect.setChecked(true);
            roamingStateSelect.setTextAppearance(this, R.style.sudSelectedUsageType);
            setRxUnitFields(rxDataValue, rxUnitValue, roamingRx);
            setTxUnitFields(txDataValue, txUnitValue, roamingTx);
            break;

        default:
            break;
        }

        usageType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                   @Override
                   public void onCheckedChanged(final RadioGroup r, final int id) {
                       // Switching network reloads both fields from that network's values,
                       // discarding any typed text, and restyles the three radio buttons.
                       r.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                       if (mobileStateSelect.isChecked()) {
                           mobileStateSelect.setTextAppearance(UsageReportActivity.this, R.style.sudSelectedUsageType);
                           wifiStateSelect.setTextAppearance(UsageReportActivity.this, R.style.sudUnselectedUsageType);
                           roamingStateSelect.setTextAppearance(UsageReportActivity.this, R.style.sudUnselectedUsageType);    
                           setRxUnitFields(rxDataValue, rxUnitValue, mobileRx);
                           setTxUnitFields(txDataValue, txUnitValue, mobileTx);
                       }
                       else if (wifiStateSelect.isChecked()) {
                           wifiStateSelect.setTextAppearance(UsageReportActivity.this, R.style.sudSelectedUsageType);
                           mobileStateSelect.setTextAppearance(UsageReportActivity.this, R.style.sudUnselectedUsageType);
                           roamingStateSelect.setTextAppearance(UsageReportActivity.this, R.style.sudUnselectedUsageType);    
                           setRxUnitFields(rxDataValue, rxUnitValue, wifiRx);
                           setTxUnitFields(txDataValue, txUnitValue, wifiTx);                               
                       }
                       else {
                           roamingStateSelect.setTextAppearance(UsageReportActivity.this, R.style.sudSelectedUsageType);    
                           mobileStateSelect.setTextAppearance(UsageReportActivity.this, R.style.sudUnselectedUsageType);
                           wifiStateSelect.setTextAppearance(UsageReportActivity.this, R.style.sudUnselectedUsageType);

                           setRxUnitFields(rxDataValue, rxUnitValue, roamingRx);
                           setTxUnitFields(txDataValue, txUnitValue, roamingTx);                               
                       }
                   }
               });
        
        rxUnitValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
                // For an ArrayAdapter the item id equals its position, so it serves as the unit
                // index; the check skips the reselection that setSelection in setRxUnitFields
                // causes.
                if (id != rxUnitIndex) {
                    rxUnitIndex = (int) id;
                    rxUnitFactor = unitFactorOf(rxUnitIndex);
                }
            }

            public void onNothingSelected(final AdapterView<?> parent) { }
        });

        txUnitValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
                if (id != txUnitIndex) {
                    txUnitIndex = (int) id;
                    txUnitFactor = unitFactorOf(txUnitIndex);
                }
            }

            public void onNothingSelected(final AdapterView<?> parent) { }
        });

        new AlertDialog.Builder(this).setView(contents).setIcon(R.drawable.app_icon).setTitle(titleId)
            .setPositiveButton(R.string.bSet, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    long txValue = 0L;
                    final String rxDataValueString = rxDataValue.getText().toString();
                    final String txDataValueString = txDataValue.getText().toString();
                    String errMsg = null;
                    long rxValue;
                    try {
                        // A comma is read as a decimal point, so "1,5" with MB selected becomes
                        // 1.5 * 1048576 = 1572864 bytes; the product is truncated toward zero.
                        rxValue = (long) (Double.valueOf(rxDataValueString.replace(',', '.')) * rxUnitFactor);
                    } catch (final NumberFormatException e) {
                        errMsg = getString(R.string.invalidRxData, rxDataValueString);
                        rxValue = 0L;
                    }
                    // tx is parsed only when rx was valid, so the toast names only the first bad
                    // field.
                    if (errMsg == null) {
                        try {
                            final double txDouble = Double.valueOf(txDataValueString.replace(',', '.'));
                            txValue = (long) (txUnitFactor * txDouble);
                        } catch (final NumberFormatException e) {
                            errMsg = getString(R.string.invalidTxData, txDataValueString);
                        }
                    }

                    if (errMsg != null) { // Input issue
                        Util.showToast(UsageReportActivity.this, errMsg, 5000L);
                        // The dialog closes anyway; returning here sends nothing, so the counters
                        // stay unchanged.
                        return;
                    }
                    
                    String actionName;
                    // The checked radio button picks which of the three actions is sent; roaming
                    // is the fallback.
                    if (mobileStateSelect.isChecked()) {
                        actionName = setMobileCountersAction;
                        logCounterAction(titleId, NetworkType.LOCAL, true);
                    }
                    else if(wifiStateSelect.isChecked()){
                        actionName = setWifiCountersAction;
                        logCounterAction(titleId, NetworkType.WIFI, true);
                    }
                    else{
                        actionName = setRoamingCountersAction;
                        logCounterAction(titleId, NetworkType.ROAMING, true);
                    }
           
                    final Intent setQuotaCtrs = new Intent(actionName);
                    setQuotaCtrs.putExtra("rxValue", rxValue)
                            .putExtra("txValue", txValue);
                    Util.showHourGlass(UsageReportActivity.this);
                    // An ordered broadcast lets CounterActionResultReceiver get the final result
                    // and show countersSet.
                    sendOrderedBroadcast(setQuotaCtrs, null,
                            new CounterActionResultReceiver(UsageReportActivity.this, R.string.countersSet), null, Activity.RESULT_OK, null, null);
                }
            }).setNeutralButton(R.string.bReset, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    String actionName;
                    
                    if (mobileStateSelect.isChecked()) {
                        actionName = setMobileCountersAction;
                        logCounterAction(titleId, NetworkType.LOCAL, false);
                    }
                    else if(wifiStateSelect.isChecked()){
                        actionName = setWifiCountersAction;
                        logCounterAction(titleId, NetworkType.WIFI, false);
                    }
                    else{
                        actionName = setRoamingCountersAction;
                        logCounterAction(titleId, NetworkType.ROAMING, false);                        
                    }

                    final Intent resetQuotaCtrs = new Intent(actionName);
                    // Reset sends the chosen network's action with 0 for both values.
                    resetQuotaCtrs.putExtra("rxValue", 0L).putExtra("txValue", 0L);
                    Util.showHourGlass(UsageReportActivity.this);
                    sendOrderedBroadcast(resetQuotaCtrs, null,
                            new CounterActionResultReceiver(UsageReportActivity.this, R.string.countersReset), null, Activity.RESULT_OK, null, null);
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
    }

    private String setRxUnitFields(final EditText edit, final Spinner unitSpinner, final long initialValue) {
        final String initialString =
            Util.humanizeSize(initialValue);
        // Util.humanizeSize is expected to return "number unit", for instance "12.5 MB", which
        // splits into "12.5" and "MB", giving unit index 2 and factor 1048576.
        final String[] parts = initialString.split(" ");
        assert parts.length == 2;
        final String value = parts[0];
        rxUnitIndex = unitIndexOf(parts[1]);
        assert rxUnitIndex != -1;
        // Index and factor are set together here, so a Set press without touching the spinner
        // still uses the unit shown.
        rxUnitFactor = unitFactors[rxUnitIndex];
        
        edit.setText(value);
        unitSpinner.setSelection(rxUnitIndex);
        return value;
    }

    private String setTxUnitFields(final EditText edit, final Spinner unitSpinner, final long initialValue) {
        final String initialString =
            Util.humanizeSize(initialValue);
        final String[] parts = initialString.split(" ");
        assert parts.length == 2;
        final String value = parts[0];
        // Same split as for rx, but stored in the tx fields read by the tx spinner listener and
        // the Set button.
        txUnitIndex = unitIndexOf(parts[1]);
        assert txUnitIndex != -1;
        txUnitFactor = unitFactors[txUnitIndex];

        edit.setText(value);
        unitSpinner.setSelection(txUnitIndex);
        return value;
    }
    
    public static int unitIndexOf(final String unitLabel) {
        Integer index = unitIndexByLabel.get(unitLabel);
        // Returns -1 for a label that is not one of B, KB, MB or GB.
        return (index != null) ? index.intValue() : -1;
    }

    public static long unitFactorOf(final int unitIndex) { 
        // The index must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
        return unitFactors[unitIndex];
    }

    private void highlightRow(final TableRow trow)
    {
        trow.setBackgroundColor(this.highlightRowBg);
        // Children 1 to 3 are recoloured, so the row is expected to have at least four children.
        trow.getChildAt(1).setBackgroundColor(this.highlightRowBg);
        trow.getChildAt(2).setBackgroundColor(this.highlightRowBg);
        trow.getChildAt(3).setBackgroundColor(this.highlightRowBg);

        ((TextView) trow.getChildAt(1)).setTextColor(normalRowBg);
        ((TextView) trow.getChildAt(2)).setTextColor(normalRowBg);
        // The mobile plan total keeps the status colour set in updateFromIntent, so its text
        // colour is left alone.
        if ( trow.getId() != R.id.rowPlan )
        {
            ((TextView) trow.getChildAt(3)).setTextColor(normalRowBg);
        }

        // Replace the currently selected row
        if ( indexOf(planRowIds, trow.getId()) >= 0 ) {
            if ( trow.getId() != this.selectedPlanRow.getId() )
            {
                unhighlightRow(this.selectedPlanRow);
                this.selectedPlanRow = trow;
            }
        }
        else if ( indexOf(wifiRowIds, trow.getId()) >=0 ) {
            if ( trow.getId() != this.selectedWifiPlanRow.getId() )
            {
                unhighlightRow(this.selectedWifiPlanRow);
                this.selectedWifiPlanRow = trow;
            }
        }                
        else if ( indexOf(roamingRowIds, trow.getId()) >= 0 ) {
            if ( trow.getId() != this.selectedRoamingPlanRow.getId() )
            {
                unhighlightRow(this.selectedRoamingPlanRow);
                this.selectedRoamingPlanRow = trow;
            }
        }        
    }
    
    /** Linear search, since the row-id arrays are in Period order, not sorted. */
    private static int indexOf(final int[] ids, final int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) { return i; }
        }
        return -1;
    }

    private void unhighlightRow(final TableRow trow)
    {
        // Reverses highlightRow's colours, again skipping the text colour of rowPlan's total.
        trow.setBackgroundColor(this.normalRowBg);
        trow.getChildAt(1).setBackgroundColor(this.normalRowBg);
        trow.getChildAt(2).setBackgroundColor(this.normalRowBg);
        trow.getChildAt(3).setBackgroundColor(this.normalRowBg);

        ((TextView) trow.getChildAt(1)).setTextColor(this.highlightRowBg);
        ((TextView) trow.getChildAt(2)).setTextColor(this.highlightRowBg);
        if ( trow.getId() != R.id.rowPlan )
        {
            ((TextView) trow.getChildAt(3)).setTextColor(this.highlightRowBg);
        }
    }

    /** 
     * Analytics: keep track of counters changes. 
     * 
     * @param titleId
     * @param state
     * @param isSet
     */
    public void logCounterAction(final int titleId, final NetworkType state, final boolean isSet) {
        String action = null;
        // Titles other than the four counter titles leave the action null.
        switch (titleId) {
        case R.string.setQuotaCtrTitle:
            action = "Set Quota Counter";
            break;
        case R.string.setTodayCtrTitle:
            action = "Set Today Counter";
            break;
        case R.string.setWeekCtrTitle:
            action = "Set Week Counter";
            break;
        case R.string.setMonthCtrTitle:
            action = "Set Month Counter";
            break;
        default:
            break;
        }

        String label = null;
        // The mobile type is logged as "MOBILE"; Wi-Fi and roaming use their enum names.
        switch (state) {
        case LOCAL:
            label = "MOBILE";
            break;
        case WIFI:
            label = NetworkType.WIFI.name();
            break;
        case ROAMING:
            label = NetworkType.ROAMING.name();
            break;
        default:
            break;
        }
        Analytics.logEvent(this, action, label, isSet ? "Set" : "Reset");
    }

    private void logSelectedTab() {
        // Only the mobile and Wi-Fi tabs are logged.
        switch (networkType) {
        case LOCAL:
            Analytics.logClick(this, "MOBILE");
            break;
        case WIFI:
            Analytics.logClick(this, networkType.name());
            break;
        default:
            break;
        }
    } 
    
    // ================================
    // ========= TEST CLASSES =========
    // ================================
    
    /**
     * Server test activity.
     */
    public static class SelectTestActivity extends ListActivity {
        /**
         * The list order matches the switch in onListItemClick, where position + 1 selects the
         * case.
         */
        final static String[] testServers = {
            "GET params @ devhost.example (dev)", "POST today data @ devhost.example (dev)",
            "GET params @ alpha (prod)", "POST today data @ alpha (prod)",
            "POST today data @ alpha1 (prod)", "POST today data @ alpha2 (prod)",
            "POST today data @ beta1 (prod)",
            "GET params @ alpha1 (prod)", "GET params @ alpha2 (prod)", "GET params @ beta1 (prod)"};
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitleColor(Color.YELLOW);
            setTitle("Tests 3GW Server");
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, testServers);
            setListAdapter(adapter);
        }
        
        @Override
        protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
            // requireInstance is used here, whereas the rest of this class uses peekInstance;
            // shareApp opens this list only when an instance exists.
            final AnalyticsManager manager = AnalyticsManager.requireInstance();
            
            final ResponseCallback resultListener = new ResponseCallback() {
                public void onResponse(final HttpResult result) {
                    // Every response is shown as a dialog naming the clicked entry and the result.
                    Util.showDialog(SelectTestActivity.this, "%s => result: %s", new Object[] { testServers[position], result });
                }
            };

            final ServerProxy devServer = new ServerProxy(manager.context, "devhost.example");
            final ServerProxy alpha = new ServerProxy(manager.context, "alpha.stats.example");
            final ServerProxy alpha1 = new ServerProxy(manager.context, "alpha1.stats.example");
            final ServerProxy alpha2 = new ServerProxy(manager.context, "alpha2.stats.example");
            final ServerProxy beta1 = new ServerProxy(manager.context, "beta1.stats.example");
            // The day statistics are serialized on every click, GET requests included, before the
            // switch.
            final String collectorData = manager.collector.dayStats.serialize(true);
            switch (position + 1) {
            case 1: // GET dev params
                devServer.requestParams(3, AlertParamsListener.environment, resultListener);
                break;
            case 2: // POST dev data
                devServer.requestData(collectorData, 3, AlertParamsListener.environment, resultListener);
                break;
            case 3:
                alpha.requestParams(3, null, resultListener);
                break;
            case 4:
                alpha.requestDefaultData(collectorData, resultListener);
                break;
            case 5:
                alpha1.requestDefaultData(collectorData, resultListener);
                break;
            case 6:
                alpha2.requestDefaultData(collectorData, resultListener);
                break;
            case 7:
                beta1.requestDefaultData(collectorData, resultListener);
                break;
            case 8:
                alpha1.requestParams(3, null, resultListener);
                break;
            case 9:
                alpha2.requestParams(3, null, resultListener);
                break;
            case 10:
                beta1.requestParams(3, null, resultListener);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Adapter of the per-app usage list.
     */
    private final class UsageAdapter extends BaseAdapter {
        /**
         * The adapter keeps the period, network type and denominator it was built with;
         * refreshAppList builds a new one when these change.
         */
        private Context context;
        private List<AppUsage> apps;
        private boolean portrait;
        private PeriodCounters.Period period;
        private NetworkType networkType;
        private long maxBytes;

        public UsageAdapter(Context context, List<AppUsage> appList,
                PeriodCounters.Period dataPeriod,
                NetworkType netType, long max) {
            this.context = context;
            this.apps = appList;
            this.period = dataPeriod;
            this.networkType = netType;
            this.maxBytes = max;
            // Orientation is read once, at construction, and decides label line breaks for every
            // row.
            this.portrait = Util.isPortrait(context);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int i) {
            return apps.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The uid becomes the item id that appItemClickListener passes to AppContextMenu.
            return apps.get(i).uid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppUsage app = this.apps.get(position);
            RelativeLayout rl;
            // Recycled rows are reused, so every field below is set on each call, including empty
            // values, to clear what a previous app left.
            if (convertView == null) {
                rl = (RelativeLayout) View.inflate(this.context,
                                R.layout.uba_list_item, null);
            } else {
                rl = (RelativeLayout) convertView;
            }

            ImageView icon = (ImageView) rl.findViewById(R.id.appIcon);
            Drawable drawable = AppUsageManager.getIcon(this.context, app.uid,
                    app.packageName);
            // A null icon clears the image, so a recycled row does not show the previous app's
            // icon.
            if (drawable != null) {
                icon.setImageDrawable(drawable);
            } else {
                icon.setImageDrawable(null);
            }

            final TextView tvAppLabels = (TextView) rl.findViewById(R.id.appLabels);

            String labels = app.labelText;
            final int firstComma =
                labels.indexOf(',');
            // A first label longer than 22 characters starts on a new line in portrait; a first
            // label of 13 characters stays on the first line. Each comma then becomes a line
            // break.
            final boolean shouldBreakLine = (((firstComma == -1) ? labels
                    .length() : firstComma) > 22);
            if (shouldBreakLine == true && this.portrait == true) {
                // Start long labels on a new line in portrait mode
                labels = "\n" + labels;
            }

            labels = labels.replace(",", "\n");

            int labelTextStyle = R.style.ubaAppLabelsText;
            // Uninstalled apps get an extra line and the deleted-app text style.
            if (app.uninstalled == true) {
                labels += String.format("\n(%s)",
                        this.context.getString(R.string.ubaUninstalledApp));
                labelTextStyle = R.style.ubaDeletedAppLabelsText;
            }
            tvAppLabels.setTextAppearance(this.context, labelTextStyle);
            tvAppLabels.setTextColor(labelColor);
            tvAppLabels.setText(labels);

            TextView tvFirstUsage = (TextView) rl
                    .findViewById(R.id.tvFirstUsage);
            TextView tvUsage = (TextView) rl.findViewById(R.id.tvSecondUsage);

            String usage = "";
            long[] rxtx = app.getPeriodValues(this.period, this.networkType);
            long appRx = rxtx[0];
            long appTx = rxtx[1];
            String total = Util.humanizeSizeShort(appRx + appTx);

            final AppUsage.UsageCounter stamp = app.getStamp(this.networkType);
            // The usage text takes the highlight colour when the app's stamp for this network
            // holds any bytes.
            boolean highlight = ((stamp.rxBytes + stamp.txBytes) > 0L);
            tvUsage.setTextColor(highlight ? highlightColor : secondaryColor);
            tvUsage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

            tvFirstUsage.setText(usage);
            tvUsage.setText(total);

            // Progress Bar
            final boolean shouldDisplayProgressBar;
            final RelativeLayout llProgress =
                (RelativeLayout) rl.findViewById(R.id.llAppBar);
            // Percent of the list denominator: 5 MB out of 50 MB is 10.0; casting truncates, so
            // 0.9 becomes 0 and hides the bar.
            double percentF = (double) ((appRx + appTx) * 100L) / maxBytes;
            int percent = (int) percentF;

            shouldDisplayProgressBar = (percent > 0);
            if (shouldDisplayProgressBar == true) {
                double progressF1 = (double) (appRx * 100L) / maxBytes;
                double progressF2 = (double) (appTx * 100L) / maxBytes;

                final ProgressBar appBar =
                    (ProgressBar) rl.findViewById(R.id.appBar);
                // The primary progress is the rounded rx plus tx share and the secondary is rx
                // alone: 3 MB rx and 1 MB tx of 40 MB give 7.5 + 2.5 = 10 and a secondary of 8.
                int progress = (int) Math.round(progressF2 + progressF1);
                appBar.setProgress(progress);
                appBar.setSecondaryProgress((int) Math.round(progressF1));

                TextView tvPercent = (TextView) rl
                        .findViewById(R.id.appPercent);
                tvPercent.setText(String.format("%.1f%%", percentF));
                tvPercent.setTextColor(percentColor);
            }
            llProgress
                    .setVisibility(shouldDisplayProgressBar ? View.VISIBLE : View.GONE);

            return rl;
        }
        
    }
}
