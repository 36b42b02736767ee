/*
 * Drives the report screen's share item, which in the DEV build opens the server test screen, and
 * taps that screen's items while a server listens on loopback port 8000. That server is either
 * StatsServer, fed a parameters file and a data folder, or a bare HttpServer with a fixed reply;
 * one test starts none at all. Each test reads the message of the result dialog. Because the port
 * is fixed, tearDown must stop the server so the next test can bind it again.
 */
package net.cyronor.android.g3watchdog.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.data.AnalyticsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import statsserver.StatsServer;

/** Share in the DEV build and the server test screen, against the statistics server's replacement on port 8000. */
@RunWith(RobolectricTestRunner.class)
public class ServerTestScreenTest {

    /**
     * The parameters the server returns; the GET test expects this text unchanged at the end of
     * the message.
     */
    private static final String PARAMS = "{\"_version\": 3, \"_domain\": \"dev\", \"gen.msgOfTheDay\": \"hello\"}";

    /**
     * Gives each test fresh files, which are removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<UsageReportActivity> report;
    private HttpServer server;
    private File dataDir;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        report = Robolectric.buildActivity(UsageReportActivity.class).setup();
    }

    @After
    public void tearDown() {
        report.pause().stop().destroy();
        // The server stays null in the server-down test. stop(0) frees the port at once.
        if (server != null) {
            server.stop(0);
        }
    }

    private void startServer() throws Exception {
        // The parameters file is written before StatsServer starts, and the empty data folder is
        // where it stores posted files.
        File params = tmp.newFile("params.json");
        Files.write(params.toPath(), PARAMS.getBytes(StandardCharsets.UTF_8));
        dataDir = tmp.newFolder("data");
        server = StatsServer.start(params, dataDir, 8000);
    }

    /** Share from the report's menu; returns the screen it starts. */
    private Intent share() {
        Menu menu = new RoboMenu(report.get());
        report.get().onCreateOptionsMenu(menu);
        report.get().onOptionsItemSelected(menu.findItem(R.id.share));
        // Share does not open a chooser here; it starts the next screen, which the report's shadow
        // records.
        return shadowOf(report.get()).getNextStartedActivity();
    }

    /** Taps the test screen's item and waits (at most 10 s) for its result dialog; returns its message. */
    private String tapItem(int position) throws InterruptedException {
        // Each tap builds a new test screen from the intent that share started, so every call goes
        // through the menu again.
        UsageReportActivity.SelectTestActivity tests = Robolectric.buildActivity(
                UsageReportActivity.SelectTestActivity.class, share()).setup().get();
        ListView list = tests.getListView();
        // Clicks the row view for the position, using the position as the row id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AlertDialog dialog = null;
        // Polls up to 200 × 50 ms = 10 s, idling the main looper each round so a result posted
        // from a background thread can show its dialog.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        // Fails the test when no dialog appeared within that time.
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void shareInTheDevBuildOpensTheServerTests() {
        assertEquals(UsageReportActivity.SelectTestActivity.class.getName(), share().getComponent().getClassName());
    }

    @Test
    public void getParamsItemShowsTheServersParameters() throws Exception {
        startServer();

        // Item 0 is the GET of the parameters.
        String shown = tapItem(0);

        assertTrue(shown, shown.startsWith("GET params @ devhost.example (dev) => result: <Result ok: true, statusCode: 200"));
        assertTrue(shown, shown.endsWith("content: \"" + PARAMS + "\">"));
    }

    @Test
    public void postItemStoresTheDayDataAtTheServer() throws Exception {
        startServer();

        // Item 1 posts the day's data.
        String shown = tapItem(1);

        assertTrue(shown, shown.contains("<Result ok: true, statusCode: 200"));
        assertTrue(shown, shown.contains("{\"stored\":\"3-dev-1.csv\""));
        // The stored file must match, character for character, the day stats serialized by the
        // app's own collector.
        assertEquals(AnalyticsManager.peekInstance().collector.dayStats.serialize(true),
                new String(Files.readAllBytes(new File(dataDir, "3-dev-1.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anAnswerWithABadDigestIsRejected() throws Exception {
        // Binds to loopback on port 8000, where the client connects, in place of StatsServer.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same small body, which the app rejects on its digest check.
            byte[] body = "[\"0123\",{}]".getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the client reads the whole body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        String shown = tapItem(0);

        // The app reports the rejection as ok false with status 667 and "Bad digest".
        assertTrue(shown, shown.contains("<Result ok: false, statusCode: 667, statusMsg: \"Bad digest\""));
    }

    @Test
    public void withTheServerDownTheDialogShowsTheNetworkError() throws Exception {
        // No server is started, so the connection fails and the dialog shows status 666 with the
        // GET error and URL.
        String shown = tapItem(0);

        assertTrue(shown, shown.contains("<Result ok: false, statusCode: 666, statusMsg: \"Can't GET http://devhost.example:8000/params/3-dev: "));
    }
}
