/*
 * Places the two widget providers on Robolectric's AppWidgetManager, sends them the broadcasts
 * they listen for and reads back the rendered views. The providers handle updates on threads named
 * widgetProviderOnReceiveThread, so every step ends with settle before anything is read. setUp
 * resets the singletons and loads the settings, so each test starts from the same values.
 */
package net.cyronor.android.g3watchdog.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.service.NetMonitorService.UsageStatus;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The usage widgets, placed on Robolectric's home screen (its AppWidgetManager). */
@RunWith(RobolectricTestRunner.class)
public class UsageWidgetTest {

    private static final String ACTION = "net.cyronor.android.g3watchdog.ACTION_";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * createWidget places a widget on it and getViewFor returns that widget's latest rendered
     * view.
     */
    private ShadowAppWidgetManager home;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        SettingsManager.getInstance(app);
        home = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** ACTION_NET_DATA_CHANGED with the usage extras NetMonitorService puts in it. */
    private void sendNetDataChanged(long planRx, long planTx, double percent, UsageStatus status, int color) {
        // Only the plan rx,tx pair is filled; percent and status are sent ready-made, and the
        // widget text shows the percent as given.
        app.sendBroadcast(new Intent(ACTION + "NET_DATA_CHANGED")
                .putExtra("3gdog.mobileCtrs", new long[] {planRx, planTx, 0, 0, 0, 0, 0, 0})
                .putExtra("3gdog.percentUsed", percent)
                .putExtra("3gdog.status", status.ordinal())
                .putExtra("3gdog.statusColor", color)
                .putExtra("3gdog.planTimePercent", 50.0));
    }

    /** Delivers the pending broadcasts and waits for the redraws, which run on threads of their own. */
    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Joins every thread with that name, each for at most 5 s; one that already ended returns
        // at once.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("widgetProviderOnReceiveThread"))
                t.join(5000);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void showsUsedAmountAndPercentAsSetAndRoamingAndOpensTheReport() throws Exception {
        int id = home.createWidget(G3DogWidgetProvider.class, R.layout.widget);
        settle();
        // Placed without values yet: it asks the service for them.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> (ACTION + "REFRESH_NOW").equals(i.getAction())));
        // Placeholders stay until the first values arrive.
        assertEquals("...\n... %", text(home.getViewFor(id), R.id.widgetText));

        sendNetDataChanged(1536, 512, 42.5, UsageStatus.OK, 0xFF19DF15);
        settle();
        // 1536 + 512 = 2048 bytes shows as 2 KB; the percent is the 42.5 that was sent.
        assertEquals("2 KB\n42.5 %", text(home.getViewFor(id), R.id.widgetText));
        // The roaming label stays hidden while no roaming has been reported.
        assertEquals(View.GONE, home.getViewFor(id).findViewById(R.id.widgetRoaming).getVisibility());

        SettingsManager.setBoolean("widgetAlertWhenRoaming", true);
        SettingsManager.setBoolean("widgetShowQuotaDataUsed", false);
        // The settings are written directly, so SETTINGS_CHANGED is what makes the widget reload
        // them.
        app.sendBroadcast(new Intent(ACTION + "SETTINGS_CHANGED"));
        settle();
        app.sendBroadcast(new Intent(ACTION + "ROAMING_STATUS_CHANGED").putExtra("3gdog.roamingNewStatus", true));
        settle();
        assertEquals(View.VISIBLE, home.getViewFor(id).findViewById(R.id.widgetRoaming).getVisibility());
        assertEquals(app.getString(R.string.roaming), text(home.getViewFor(id), R.id.widgetRoaming));
        // With widgetShowQuotaDataUsed off, only the percent line is left.
        assertEquals("42.5 %", text(home.getViewFor(id), R.id.widgetText));

        // A click on the widget opens the usage report.
        home.getViewFor(id).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UsageReportActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void bigWidgetBarsTakeItsOwnWarningColour() throws Exception {
        int id = home.createWidget(G3DogWidgetBigProvider.class, R.layout.widget_big);
        settle();

        sendNetDataChanged(8000, 500, 85.0, UsageStatus.WARNING, 0xFF0000FF);
        settle();
        // 8000 + 500 = 8500 bytes, and 8500 / 1024 ≈ 8.30 shows as 8.3 KB.
        assertEquals("8.3 KB\n85.0 %", text(home.getViewFor(id), R.id.widgetText));

        Bitmap bar = ((BitmapDrawable) ((ImageView) home.getViewFor(id).findViewById(R.id.widgetUsageBar))
                .getDrawable()).getBitmap();
        // The bar's corner pixel differs from the 0xFF0000FF statusColor that was sent, so the big
        // widget colours a WARNING bar with its own colour.
        assertEquals(0xFFEF9D0E, bar.getPixel(0, 0));
    }
}
