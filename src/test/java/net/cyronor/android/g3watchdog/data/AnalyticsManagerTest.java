/*
 * Runs the daily upload of finished analytics days end to end against a stats server started
 * in-process on port 8000 with a parameters file. Each test records yesterday's app sessions on
 * the collector, starts the service so it rolls over to today, and fires the upload alarm through
 * the AlarmManager shadow. It then polls the "uploadExecNumber" tech parameter, a value of today's
 * ISO date, a slash and a number. The posted rows are read back from a CSV file in a temporary
 * data directory. The parameters the server answers with are read from ParamsManager.
 */
package net.cyronor.android.g3watchdog.data;

import static net.cyronor.android.g3watchdog.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.cyronor.android.g3watchdog.ParamsManager;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import statsserver.StatsServer;

/** The day's upload of the finished days to the statistics server's replacement, and the parameters it answers. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    /**
     * The server sends this message of the day, and the report is expected to show it in a dialog.
     */
    private static final String MOTD = "Roaming in Europe costs less from Monday";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NetMonitorService> service;
    private HttpServer server;
    private File dataDir;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpCounting();
        TestSupport.install("com.example.browser", AnalyticsCollectorTest.BROWSER, android.Manifest.permission.INTERNET);
        TestSupport.install("com.example.maps", AnalyticsCollectorTest.MAPS, android.Manifest.permission.INTERNET);
        // Each test gets a new data directory, and the CSV file the assertions read lies in it.
        dataDir = tmp.newFolder("data");
    }

    @After
    public void tearDown() throws Exception {
        if (service != null)
            service.destroy();
        if (server != null)
            server.stop(0);
        TestSupport.resetSingletons();
    }

    private void startServer() throws Exception {
        File params = tmp.newFile();
        // The server answers with these parameters; the CSV file the tests read, 3-dev-1.csv,
        // carries the same version and domain.
        Files.write(params.toPath(), ("{\"_version\": 3, \"_domain\": \"dev\", \"alix.rdo.maxExecTimeSecs\": 60, "
                + "\"gen.msgOfTheDay\": \"" + MOTD + "\"}").getBytes(StandardCharsets.UTF_8));
        // The first test starts the server before any upload; the second starts it only after one
        // try has failed.
        server = StatsServer.start(params, dataDir, 8000);
    }

    /** Both apps were used yesterday, the service's last day; then the service starts, which begins today. */
    private void yesterdayWithBothAppsThenStart() throws InterruptedException {
        long today = Util.getTodayStartMillis();
        // An hour before today's start is in yesterday, so the service's stored last day is
        // yesterday.
        app.getSharedPreferences("START_END_DATES", Context.MODE_PRIVATE).edit()
                .putLong("dayStartDateMs", Util.startOfDayMillis(today - 3600000L))
                .putLong("dayEndDateMs", today - 1).commit();
        AnalyticsCollector collector = AnalyticsCollector.getInstance(app, ParamsManager.getInstance(app));
        // These sessions, 300000 ms for the browser and 120000 ms for maps, are counted on
        // yesterday because the service has not yet rolled over.
        collector.onAppStateChanged(AnalyticsCollectorTest.BROWSER, 300000L, AppStateListener.SessionState.START_SESSION, 0L);
        collector.onAppStateChanged(AnalyticsCollectorTest.MAPS, 120000L, AppStateListener.SessionState.START_SESSION, 0L);
        service = AnalyticsCollectorTest.startService(app);
        // Once the stored day start equals today, yesterday is a finished day that can be
        // uploaded.
        await("the service's new day", () -> app.getSharedPreferences("START_END_DATES", Context.MODE_PRIVATE)
                .getLong("dayStartDateMs", 0) == today);
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> uploadAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only alarms whose saved intent has the upload action are kept, so other alarms the
            // service sets do not count.
            if ("net.cyronor.android.g3watchdog.ACTION_OTE_ALARM_OFF".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction()))
                found.add(alarm);
        }
        return found;
    }

    /** Fires the latest upload alarm, as AlarmManager does at its time. */
    private static void fireUploadAlarm() {
        // The latest upload alarm is fired; if there is none, get(-1) throws
        // IndexOutOfBoundsException.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = uploadAlarms();
        shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .fireAlarm(alarms.get(alarms.size() - 1));
    }

    private static String uploadState() {
        return TechParams.getStringValue(RuntimeEnvironment.getApplication(), "uploadExecNumber");
    }

    @Test
    public void uploadPostsTheFinishedDayOnceAndTheReportShowsTheServersMessage() throws Exception {
        startServer();
        yesterdayWithBothAppsThenStart();

        fireUploadAlarm();
        String today = Util.formatIsoDate(Util.getTodayStart());
        // The test waits for the state today + "/-2", which it takes as a finished upload.
        await("upload done", () -> (today + "/-2").equals(uploadState()));

        String[] posted = new String(Files.readAllBytes(new File(dataDir, "3-dev-1.csv").toPath()),
                StandardCharsets.UTF_8).split("\n");
        // The file holds three lines: one that starts with the install id, then one row for each
        // app.
        assertEquals(3, posted.length);
        assertTrue(posted[0], posted[0].startsWith(AnalyticsUtil.getOrCreateInstallId(false) + ","));
        // Rows follow the order of the sessions, so the browser comes first with its 300000 ms and
        // maps second.
        assertEquals(300000L, new AppDayData(posted[1]).timeSpentMs);
        assertEquals("com.example.maps", new AppDayData(posted[2]).packageName);
        // The server's answer has been stored as a parameter.
        assertEquals(MOTD, ParamsManager.getInstance(app).getParam("gen.msgOfTheDay"));

        // a second start the same day, in a new process, plans no upload
        int alarms = uploadAlarms().size();
        // Restarting the process on the same day is expected to add no upload alarm, so the count
        // taken above must not change.
        service.destroy();
        TestSupport.resetSingletons();
        service = AnalyticsCollectorTest.startService(app);
        assertEquals(alarms, uploadAlarms().size());

        ActivityController<UsageReportActivity> report = Robolectric.buildActivity(UsageReportActivity.class).setup();
        // On opening, the report shows the server's message as the latest dialog.
        assertEquals(MOTD, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        report.pause().stop().destroy();
    }

    @Test
    public void withTheServerDownTheUploadIsRetriedLaterAndKeepsTheDay() throws Exception {
        // retries 1 to 3 minutes apart, so that one still fits in the day
        ParamsManager.getInstance(app).updateParams("{\"_version\": 3, \"_domain\": \"dev\", "
                + "\"alix.ote.minutesBetweenTries\": 2, \"alix.ote.variationInMinutes\": 1}");
        // With no server listening yet, the upload fired below cannot succeed.
        yesterdayWithBothAppsThenStart();

        // The firing time is taken before the alarm, so a retry at least 2 - 1 = 1 minute later
        // triggers at or after firedAt + 60000.
        long firedAt = System.currentTimeMillis();
        fireUploadAlarm();
        String today = Util.formatIsoDate(Util.getTodayStart());
        // The failed try leaves exactly one upload alarm, the retry.
        await("retry planned", () -> uploadAlarms().size() == 1);
        assertTrue(uploadAlarms().get(0).getTriggerAtMs() >= firedAt + 60000L);
        // The state now holds today with 1 instead of the finished value.
        assertEquals(today + "/1", uploadState());

        // The server is started, and the retry alarm is fired by hand instead of waiting for its
        // time.
        startServer();
        fireUploadAlarm();
        await("upload done", () -> (today + "/-2").equals(uploadState()));
        assertTrue(new File(dataDir, "3-dev-1.csv").exists());
        // After the post nothing is pending, so yesterday was kept until the upload succeeded.
        assertEquals("", AnalyticsManager.requireInstance().collector.getPendingDays());
    }
}
