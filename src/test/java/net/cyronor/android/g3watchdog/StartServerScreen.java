package net.cyronor.android.g3watchdog;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import net.cyronor.android.g3watchdog.report.UsageReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Opens the server test screen as a developer would (report, Share in the DEV build) and taps its
 * "GET params" and "POST today data" items for devhost.example, against the statistics server's
 * replacement started beforehand (README). Not a test; run it with
 * mvn -B -q test -Dtest=StartServerScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartServerScreen {

    @Test
    public void start() throws Exception {
        ActivityController<UsageReportActivity> report = Robolectric.buildActivity(UsageReportActivity.class).setup();
        report.get().findViewById(R.id.bShare).performClick();
        Intent tests = shadowOf(report.get()).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(UsageReportActivity.SelectTestActivity.class, tests)
                .setup().get().getListView();
        for (int item = 0; item < 2; item++) {
            list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog(), shown = before;
            for (int i = 0; i < 200 && shown == before; i++) {   // waits at most 10 s for the answer
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                shown = ShadowAlertDialog.getLatestAlertDialog();
            }
            System.out.println(shown == before ? "no answer" : shadowOf(shown).getMessage());
        }
        report.pause().stop().destroy();   // leaving the screen stops its auto-refresh thread
    }
}
