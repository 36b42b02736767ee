/*
 * Runs NetMonitorService under Robolectric and checks what it broadcasts, stores and schedules.
 * Each test starts the service through startService and feeds mobile byte totals into
 * ShadowTrafficStats. It then prods the service with a broadcast (REFRESH_NOW or a SET_* counter
 * action), an alarm, a restart or destroy. Results are read from data, which the receiver
 * registered in setUp overwrites with each ACTION_NET_DATA_CHANGED, and from the app's shared
 * preferences. Broadcasts are handled off the test thread, so each check comes after an await on
 * the value it expects, and tearDown destroys any service a test left running.
 */
package net.cyronor.android.g3watchdog.service;

import static net.cyronor.android.g3watchdog.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Calendar;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.history.CounterHistory;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.service.NetMonitorService.UsageStatus;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class NetMonitorServiceTest {

    /**
     * Prefix of the actions the service sends or receives; the tests append the action name, as in
     * ACTION + "REFRESH_NOW".
     */
    private static final String ACTION = "net.cyronor.android.g3watchdog.ACTION_";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null when no service runs or when a test already destroyed it itself, so tearDown does not
     * destroy it a second time.
     */
    private ServiceController<NetMonitorService> controller;
    /** Latest ACTION_NET_DATA_CHANGED, as the report screen and the widgets receive it. */
    private Intent data;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpCounting();
        // Quota 10000 bytes with warn level 80 %: usage turns WARNING at 8000 bytes and CRITICAL
        // at 10000, the boundaries statusThresholdsAndProjection checks.
        SettingsManager.setLong("quota", 10000L);
        SettingsManager.setInt("warnLevel", 80);
        // Registered on the application for the whole test, so it also catches broadcasts from a
        // service started later in the test; only the latest intent is kept.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                data = intent;
            }
        }, new IntentFilter(ACTION + "NET_DATA_CHANGED"));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
    }

    /**
     * Starts the service as startService does and waits until the monitor thread, after its
     * first pass, sleeps until the next poll.
     */
    private void startService() throws InterruptedException {
        // Cleared so the await below waits for this run's broadcast and not one left by a service
        // started earlier in the same test, as newDayRestartsDayCountersAndKeepsHistory does.
        data = null;
        controller = Robolectric.buildService(NetMonitorService.class,
                new Intent(app, NetMonitorService.class));
        // create and startCommand run onCreate and onStartCommand; the thread is read right after,
        // while its first pass may still be running.
        Thread monitor = controller.create().startCommand(0, 1).get().monitorThread;
        // NetworkMonitor probes TrafficStats when its class loads, before the test fed any bytes.
        NetworkMonitor.reinitialize();
        await("first data broadcast", () -> data != null);
        // TIMED_WAITING means the thread sleeps until the next poll; a dead thread also ends the
        // wait, so the assertion after it reports that case instead of timing out.
        await("monitor thread asleep",
                () -> monitor.getState() == Thread.State.TIMED_WAITING || !monitor.isAlive());
        assertTrue("monitor thread ended after its first pass", monitor.isAlive());
    }

    /**
     * The eight counters of the latest broadcast, plan rx,tx at 0 and 1 and day rx,tx at 2 and 3;
     * a broadcast must have arrived, or data is null.
     */
    private long[] mobileCtrs() {
        return data.getLongArrayExtra("3gdog.mobileCtrs");
    }

    /**
     * Sets the absolute totals Robolectric reports, not increments.
     */
    private void feedMobileBytes(int rx, int tx) {
        ShadowTrafficStats.setMobileRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(tx);
    }

    /** As the report screen's counter edit does. */
    private void setMobilePlanCounters(long rx) {
        app.sendBroadcast(new Intent(ACTION + "SET_MOBILE_PLAN_CTRS")
                .putExtra("rxValue", rx).putExtra("txValue", 0L));
    }

    /** Local rx,tx pair of a DAY_COUNTERS entry (Wi-Fi counts the host's eth0, so it is left out). */
    private String dayHistoryLocal(Calendar day) {
        // DAY_COUNTERS holds one comma-separated entry per day, keyed by
        // CounterHistory.formatDate; the assertion fails when the day has no entry.
        String value = app.getSharedPreferences("DAY_COUNTERS", Context.MODE_PRIVATE)
                .getString(CounterHistory.formatDate(day), null);
        assertNotNull(value);
        String[] fields = value.split(",");
        return fields[0] + "," + fields[1];
    }

    @Test
    public void countsMobileTrafficAndWarnsPastWarnLevel() throws Exception {
        startService();
        // -1 is no ordinal, so a missing extra fails instead of passing as OK.
        assertEquals(UsageStatus.OK.ordinal(), data.getIntExtra("3gdog.status", -1));

        feedMobileBytes(6000, 2500);
        app.sendBroadcast(new Intent(ACTION + "REFRESH_NOW"));
        await("WARNING status",
                () -> data.getIntExtra("3gdog.status", -1) == UsageStatus.WARNING.ordinal());

        // A single refresh put the fed 6000 and 2500 bytes into each of the four rx,tx pairs.
        assertArrayEquals(new long[] { 6000, 2500, 6000, 2500, 6000, 2500, 6000, 2500 }, mobileCtrs());
        // (6000 + 2500) / 10000 = 85 %, past the warn level of 80 set in setUp.
        assertEquals(85.0, data.getDoubleExtra("3gdog.percentUsed", 0), 1e-9);
        // Counting started less than a day ago: no projection yet.
        assertEquals(-1L, data.getLongExtra("3gdog.projectedBytesUsed", 0));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("warning notification", () -> {
            // Notification id 1 is the one the service posts; its small icon must have switched to
            // the warning gauge.
            Notification n = shadowOf(nm).getNotification(1);
            return n != null && n.getSmallIcon().getResId() == R.drawable.warn_colored_gauge;
        });
        assertNotNull("vibrates on the change to WARNING", shadowOf(nm).getNotification(1).vibrate);
    }

    @Test
    public void setDayCountersAnswersOk() throws Exception {
        startService();

        // An array, so the anonymous receiver can write the result code back.
        int[] resultCode = { 0 };
        // As UsageReportActivity.runCounterAction sends it.
        app.sendOrderedBroadcast(new Intent(ACTION + "SET_MOBILE_DAY_CTRS")
                .putExtra("rxValue", 300L).putExtra("txValue", 200L), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        resultCode[0] = getResultCode();
                    }
                }, null, Activity.RESULT_OK, null, null);
        // Index 2 is the day rx counter; the broadcast with the new value may come after others.
        await("day counters broadcast", () -> mobileCtrs()[2] == 300L);

        assertEquals(Activity.RESULT_OK, resultCode[0]);
        // Only the day pair takes the new values; the plan and the other pairs stay at zero.
        assertArrayEquals(new long[] { 0, 0, 300, 200, 0, 0, 0, 0 }, mobileCtrs());
        // The day's history entry is written with the same pair.
        assertEquals("300,200", dayHistoryLocal(Calendar.getInstance()));
    }

    @Test
    public void newDayRestartsDayCountersAndKeepsHistory() throws Exception {
        startService();
        feedMobileBytes(900, 100);
        controller.destroy(); // counts and saves on the way out
        controller = null;

        // The service stays off over midnight: what it stored for today now belongs to yesterday.
        Calendar today = Util.getTodayStart();
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DATE, -1);
        // Makes the stored day run from yesterday's midnight to the last millisecond before
        // today's, so on restart the service finds its current day already over.
        app.getSharedPreferences("START_END_DATES", Context.MODE_PRIVATE).edit()
                .putLong("dayStartDateMs", yesterday.getTimeInMillis())
                .putLong("dayEndDateMs", today.getTimeInMillis() - 1L).commit();
        // Moves the entry saved on destroy from today's key to yesterday's, matching the dates
        // above.
        SharedPreferences days = app.getSharedPreferences("DAY_COUNTERS", Context.MODE_PRIVATE);
        String stored = days.getString(CounterHistory.formatDate(today), null);
        days.edit().remove(CounterHistory.formatDate(today))
                .putString(CounterHistory.formatDate(yesterday), stored).commit();
        // Set true so the last assertion shows the service cleared it; getBoolean there defaults
        // to true, so only a stored false passes.
        TechParams.putBoolean(app, "nsDoNotAdjustMobileDayCounter", true);

        startService();
        // Day rx dropping from 900 to 0 marks that the service has moved to the new day.
        await("new day", () -> mobileCtrs()[2] == 0L);

        // The plan pair and the last two pairs keep 900/100; only the day pair restarts.
        assertArrayEquals(new long[] { 900, 100, 0, 0, 900, 100, 900, 100 }, mobileCtrs());
        // Yesterday's entry keeps the counts taken before destroy, and today gets a new zero
        // entry.
        assertEquals("900,100", dayHistoryLocal(yesterday));
        assertEquals("0,0", dayHistoryLocal(today));
        assertEquals(today.getTimeInMillis(), new StartEndDateStore(app).getDate("dayStartDateMs").getTimeInMillis());
        assertFalse(TechParams.getBoolean(app, "nsDoNotAdjustMobileDayCounter", true));
    }

    @Test
    public void midnightAlarmCountsTrafficAndRearms() throws Exception {
        startService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The midnight alarm is expected at the start of tomorrow and is found by its exact
        // trigger time.
        Calendar tomorrow = Util.getTodayStart();
        tomorrow.add(Calendar.DATE, 1);
        ShadowAlarmManager.ScheduledAlarm midnight = midnightAlarm(alarms, tomorrow);
        assertNotNull(midnight);

        feedMobileBytes(500, 0);
        // Firing the alarm, with no refresh broadcast, must make the service count the 500 new
        // bytes.
        alarms.fireAlarm(midnight);
        await("counted traffic", () -> mobileCtrs()[0] == 500L);

        // The most recently acquired wake lock is still held once the count has arrived.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The date has not changed, so the re-armed alarm has the same trigger time.
        assertNotNull("midnight alarm re-armed", midnightAlarm(alarms, tomorrow));
    }

    /** The alarm set for midnight (the day's upload has its own alarm). */
    private static ShadowAlarmManager.ScheduledAlarm midnightAlarm(ShadowAlarmManager alarms, Calendar midnight) {
        // Returns the first alarm whose trigger time equals midnight to the millisecond, or null.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == midnight.getTimeInMillis())
                return alarm;
        }
        return null;
    }

    @Test
    public void statusThresholdsAndProjection() throws Exception {
        // 30-day plan started 10 days ago.
        Calendar start = Util.getTodayStart();
        start.add(Calendar.DATE, -10);
        SettingsManager.setInt("quotaPeriodType", 0);
        SettingsManager.setInt("quotaPeriodValue", 30);
        // Written before startService so the service starts with this plan.
        SettingsManager.setQuotaCurrentStart(start);
        startService();

        // Projection: the usage so far, scaled from the elapsed time to the whole plan period.
        // Setting the plan counters restarts counting at the plan start.
        setMobilePlanCounters(2000L);
        await("plan total 2000", () -> mobileCtrs()[0] == 2000L);
        // Plan bounds and the time of the last change come from the same broadcast, so expected
        // uses the service's own clock.
        long planStart = data.getLongExtra("3gdog.planStartDateMs", 0);
        long planEnd = data.getLongExtra("3gdog.planEndDateMs", 0);
        long now = data.getLongExtra("3gdog.lastDataChangeTime", 0);
        assertEquals(start.getTimeInMillis(), planStart);
        // For example about 10.5 days elapsed of 30 gives 2000 × 30 / 10.5 ≈ 5714 bytes, under the
        // 8000 warning line, hence OK below.
        double expected = (double) (planEnd - planStart) * 2000 / (now - planStart);
        assertEquals(expected, data.getLongExtra("3gdog.projectedBytesUsed", 0), 2.0); // whole bytes
        assertEquals(UsageStatus.OK.ordinal(), data.getIntExtra("3gdog.projectedStatus", -1));

        // Elapsed time is 10 days plus part of today, so the projection factor lies between 30/11
        // ≈ 2.73 and 3: 3000 projects to about 8180 to 9000, WARNING, and 7999 to over 10000,
        // CRITICAL. The status itself switches at exactly 8000 (80 %) and 10000 (100 %).
        long[][] cases = { // plan total, status, projected status (about 3 times the total)
            { 3000, UsageStatus.OK.ordinal(), UsageStatus.WARNING.ordinal() },
            { 7999, UsageStatus.OK.ordinal(), UsageStatus.CRITICAL.ordinal() },
            { 8000, UsageStatus.WARNING.ordinal(), UsageStatus.CRITICAL.ordinal() },
            { 9999, UsageStatus.WARNING.ordinal(), UsageStatus.CRITICAL.ordinal() },
            { 10000, UsageStatus.CRITICAL.ordinal(), UsageStatus.CRITICAL.ordinal() },
        };
        for (long[] c : cases) {
            setMobilePlanCounters(c[0]);
            // Each step waits for the broadcast with its own total, so the status read belongs to
            // that total.
            await("plan total " + c[0], () -> mobileCtrs()[0] == c[0]);
            assertEquals("status at " + c[0], c[1], data.getIntExtra("3gdog.status", -1));
            assertEquals("projected status at " + c[0], c[2], data.getIntExtra("3gdog.projectedStatus", -1));
        }
    }

    @Test
    public void forcedRestartEndsTheOldMonitorThreadAndRunsANewOne() throws Exception {
        startService();
        NetMonitorService service = controller.get();
        // Kept to check below that it ended; the service replaces the field with a new thread.
        Thread old = service.monitorThread;

        // As MonitorThreadHealthChecker does when the thread looks inactive.
        service.restartMonitorThread();

        // Checked right after the call, so restartMonitorThread must have ended the old thread
        // before it returns.
        assertFalse("old thread ended", old.isAlive());
        Thread restarted = service.monitorThread;
        assertTrue("new thread runs", restarted != null && restarted != old && restarted.isAlive());
    }

    @Test
    public void destroyedServiceStopsCountingAndAnswering() throws Exception {
        startService();
        NetMonitorService service = controller.get();
        // The health checker is held in the private field statusListener, reached by reflection.
        Field checker = NetMonitorService.class.getDeclaredField("statusListener");
        checker.setAccessible(true);
        MonitorThreadHealthChecker healthChecker = (MonitorThreadHealthChecker) checker.get(service);
        assertNotNull("health checker running", healthChecker.thread);
        controller.destroy();
        controller = null;

        // Passes if the checker's thread was cleared or has ended.
        assertFalse("health checker stopped", healthChecker.thread != null && healthChecker.thread.isAlive());
        data = null;
        // New bytes and a REFRESH_NOW give a destroyed service something it could report; neither
        // may start counting again.
        feedMobileBytes(700, 0);
        app.sendBroadcast(new Intent(ACTION + "REFRESH_NOW"));
        // Idle, wait 200 ms, idle again: delivers the broadcast, gives any stray thread time to
        // run, then delivers whatever it posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy monitorThread is null, and the refresh did not set it again.
        assertEquals("no monitor thread started", null, service.monitorThread);
        assertEquals("no data broadcast", null, data);
    }
}
