/*
 * Feeds the app-watcher thread fake usage-stats events and checks the visited time it records for
 * each app, both in the updater's period sums and in the report's per-app menu. Each test starts
 * the service, adds foreground and background events through the Robolectric usage-stats shadow,
 * and interrupts the watcher thread so it checks at once. The work runs on that background thread,
 * so every assertion waits in await until the expected sums appear. A call to
 * TestSupport.resetSingletons between destroying and restarting the service stands in for a new
 * process. The last test drives the collector's day rollover through the "START_END_DATES"
 * preferences.
 */
package net.cyronor.android.g3watchdog.data;

import static net.cyronor.android.g3watchdog.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import net.cyronor.android.g3watchdog.ParamsManager;
import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Visited time per app: the usage-stats events the app watcher reads, through the collector to the app menus. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsCollectorTest {

    /**
     * These uids identify the two installed apps; the report's list uses the uid as its item id,
     * updater lookups key on it, and AnalyticsManagerTest reuses both values.
     */
    static final int BROWSER = 10123;
    static final int MAPS = 10124;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NetMonitorService> service;
    private ActivityController<UsageReportActivity> report;
    /**
     * This is the length of one time step in milliseconds; useBothApps sets it and the assertions
     * read it afterwards.
     */
    private long unit;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpCounting();
        installApp("com.example.browser", BROWSER);
        installApp("com.example.maps", MAPS);
    }

    @After
    public void tearDown() throws Exception {
        if (report != null)
            report.pause().stop().destroy();
        if (service != null)
            service.destroy();
        // This reset runs last, after the activity and the service have been destroyed.
        TestSupport.resetSingletons();
    }

    /** An app with Internet access and a launcher entry. */
    private void installApp(String packageName, int uid) {
        TestSupport.install(packageName, uid, Manifest.permission.INTERNET);
        // With this entry, a package-manager query for the package's MAIN/LAUNCHER activity
        // resolves to packageName.Main.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** Starts the service as the app does, and gives both apps some mobile traffic so that the report lists them. */
    static ServiceController<NetMonitorService> startService(Application app) {
        // The service is created and then given one start command, with flags 0 and start id 1.
        ServiceController<NetMonitorService> service = Robolectric.buildService(NetMonitorService.class,
                new Intent(app, NetMonitorService.class)).create().startCommand(0, 1);
        StdAppUsageUpdater.getOrCreate(app).onUsageUpdated(BROWSER, NetworkType.LOCAL, 50, 10, 50, 10);
        StdAppUsageUpdater.getOrCreate(app).onUsageUpdated(MAPS, NetworkType.LOCAL, 50, 10, 50, 10);
        return service;
    }

    /** The watcher checks again at once when its sleep is interrupted. */
    private static void wakeAppWatcher() {
        // The watcher is found by its thread name; if no thread has that name, nothing is
        // interrupted and the later await has to wait for the watcher's own schedule.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("3GW App watcher thread".equals(thread.getName()))
                thread.interrupt();
        }
    }

    private static long visitedToday(int uid) {
        // periodSums is indexed by Period ordinal, so the DAY slot holds today's visited
        // milliseconds.
        return StdAppUsageUpdater.getOrCreate(RuntimeEnvironment.getApplication()).getAppByUid(uid)
                .periodSums[Period.DAY.ordinal()];
    }

    /** Opens the report and taps the app's row; returns the text of its menu's statistics. */
    private String appMenuStats(int uid) throws InterruptedException {
        report = Robolectric.buildActivity(UsageReportActivity.class).setup();
        ListView list = (ListView) report.get().findViewById(R.id.lvAppList);
        // A one-element array lets the lambda below store the row index it finds.
        int[] row = {-1};
        // The list's adapter can still be empty or missing when setup returns, so the lookup is
        // polled until some row's item id equals the uid.
        await("app in the report's list", () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItemId(i) == uid)
                    row[0] = i;
            }
            return row[0] >= 0;
        });
        // The uid is passed as the click's id to match the row's item id.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], uid);
        // Tapping the row opens the app menu as the latest AlertDialog, whose stats view holds the
        // visited time.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String stats = ((TextView) menu.findViewById(R.id.stats)).getText().toString();
        // Each call closes its own report, and report is nulled so that tearDown does not destroy
        // it a second time.
        report.pause().stop().destroy();
        report = null;
        return stats;
    }

    /**
     * After a gap since the day's start, the browser 5 units in front, then after a 1-unit gap the maps 2 units.
     * A unit is a minute, or less early in the day, so that all of it lies in today before now.
     * Returns the time the browser came to the front.
     */
    private long useBothApps() {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Ten units fit between the start of the day and now, so every event lies in today and
        // before now. At 00:05, for example, 300000 ms / 10 gives a 30-second unit; from 00:10 on,
        // the unit is capped at 60000 ms.
        unit = Math.min(60000L, (now - Util.getTodayStartMillis()) / 10);
        // With t0 nine units back, the browser is in front over [t0, t0+5u), giving 5 units, and
        // the maps app over [t0+6u, t0+8u), giving 2 units, which ends one unit before now.
        long t0 = now - 9 * unit;
        shadowOf(usage).addEvent("com.example.browser", t0, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.browser", t0 + 5 * unit, UsageEvents.Event.MOVE_TO_BACKGROUND);
        shadowOf(usage).addEvent("com.example.maps", t0 + 6 * unit, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.maps", t0 + 8 * unit, UsageEvents.Event.MOVE_TO_BACKGROUND);
        return t0;
    }

    private String visited(long ms) {
        // The expected text is built from the same string resource and duration formatter as the
        // menu, so the check holds in any locale.
        return app.getString(R.string.rttAppVisited, Util.humanizeDuration(app, ms));
    }

    @Test
    public void eachAppsMenuShowsItsVisitedTimeAlsoAfterARestart() throws Exception {
        service = startService(app);
        useBothApps();
        wakeAppWatcher();
        // The watcher updates the sums on its own thread, so the test polls until both apps show
        // their expected units.
        await("visited times", () -> visitedToday(BROWSER) == 5 * unit && visitedToday(MAPS) == 2 * unit);

        assertTrue(appMenuStats(BROWSER).contains(visited(5 * unit)));
        assertTrue(appMenuStats(MAPS).contains(visited(2 * unit)));

        // The process ends with the service, and starts anew.
        service.destroy();
        // Destroying the service and resetting the singletons stands in for a new process, so the
        // visited times shown next must come from stored state.
        TestSupport.resetSingletons();
        service = startService(app);
        assertTrue(appMenuStats(BROWSER).contains(visited(5 * unit)));
        AnalyticsCollector collector = AnalyticsManager.requireInstance().collector;
        // After the restart, the maps app still shows its one session.
        assertEquals(1, collector.dayStats.apps.get(MAPS).sessionCount);
        // Zeroing this field means the await below only succeeds once a new check has run.
        collector.dayStats.appSessionInfoMethod = 0;   // set again by the next check
        wakeAppWatcher();   // the events already counted are not counted again
        await("a check done", () -> collector.dayStats.appSessionInfoMethod == DayData.AppSessionInfoMethod.USAGE_STATS);
        // After the new check, maps still holds exactly 2 units; the same events added again would
        // make it 4.
        assertEquals(2 * unit, visitedToday(MAPS));
    }

    @Test
    public void anotherAppsEventDuringASessionLeavesTheTimeToTheAppInFront() throws Exception {
        service = startService(app);
        long t0 = useBothApps();
        // the maps app posts a notification while the browser is in front
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The notification at t0+2u falls inside the browser's window [t0, t0+5u); the assertions
        // below expect it neither to split the browser's time nor to give any time to maps.
        shadowOf(usage).addEvent("com.example.maps", t0 + 2 * unit, UsageEvents.Event.NOTIFICATION_INTERRUPTION);
        wakeAppWatcher();

        await("visited times", () -> visitedToday(BROWSER) == 5 * unit && visitedToday(MAPS) == 2 * unit);
    }

    @Test
    public void withoutUsageAccessNoTimeIsCounted() throws Exception {
        // The usage-stats app op is denied for this app's own uid, so the watcher cannot read the
        // events.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        service = startService(app);
        useBothApps();
        wakeAppWatcher();
        // With no time counted, the recorded denied method is the only sign that a check has run.
        await("a check done", () -> AnalyticsManager.requireInstance().collector.dayStats.getAsicInfo().asicMethod
                == DayData.AppSessionInfoMethod.USAGE_STATS_DENIED);

        assertEquals(0L, visitedToday(BROWSER));
        // After the denied check, the day stats serialize to an empty string.
        assertEquals("", AnalyticsManager.requireInstance().collector.dayStats.serialize(false));
    }

    @Test
    public void newDayStartsAfterTheServicesDaySoThePlanKeepsYesterdaysTime() throws Exception {
        // a 30-day plan started 10 days ago; the service last counted yesterday
        Calendar planStart = Util.getTodayStart();
        planStart.add(Calendar.DATE, -10);
        // Period type 0 with value 30 is the 30-day plan from the comment above; it starts 10 days
        // ago, so both yesterday and today lie inside it.
        SettingsManager.setInt("quotaPeriodType", 0);
        SettingsManager.setInt("quotaPeriodValue", 30);
        SettingsManager.setQuotaCurrentStart(planStart);
        long today = Util.getTodayStartMillis();
        // An hour before today's start is in yesterday, so the service's stored day runs from
        // yesterday's start to 1 ms before today.
        app.getSharedPreferences("START_END_DATES", Context.MODE_PRIVATE).edit()
                .putLong("dayStartDateMs", Util.startOfDayMillis(today - 3600000L))
                .putLong("dayEndDateMs", today - 1).commit();
        // The collector is created before the service, so this first session is counted while its
        // day is still yesterday.
        AnalyticsCollector collector = AnalyticsCollector.getInstance(app, ParamsManager.getInstance(app));
        StdAppUsageUpdater.getOrCreate(app);
        collector.onAppStateChanged(BROWSER, 60000L, AppStateListener.SessionState.START_SESSION, 0L);
        // Before the rollover, the day sum holds the 60000 ms session.
        assertEquals(60000L, visitedToday(BROWSER));

        service = startService(app);
        // The test waits until the service has moved its stored day start to today.
        await("the service's new day", () -> app.getSharedPreferences("START_END_DATES", Context.MODE_PRIVATE)
                .getLong("dayStartDateMs", 0) == today);
        collector.onAppStateChanged(BROWSER, 5000L, AppStateListener.SessionState.START_SESSION, 0L);

        // The day sum restarts with the new 5000 ms, while the plan sum keeps both sessions: 60000
        // + 5000 = 65000.
        assertEquals(5000L, visitedToday(BROWSER));
        assertEquals(65000L, StdAppUsageUpdater.getOrCreate(app).getAppByUid(BROWSER).periodSums[Period.PLAN.ordinal()]);
        assertEquals(today, collector.dayStats.date.getTimeInMillis());
        String yesterday = collector.getPendingDays();
        // Yesterday is pending as text holding a row for the browser's uid and package together
        // with the values 1 and 60000 from its single session; the string is passed as the failure
        // message.
        assertTrue(yesterday, yesterday.contains("\n" + BROWSER + ",com.example.browser,") && yesterday.contains(",1,60000,"));
    }
}
