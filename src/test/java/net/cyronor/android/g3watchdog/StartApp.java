package net.cyronor.android.g3watchdog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsActivity;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Starts the app as a launcher would and shows the resulting screen. Not a test; run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false. Robolectric plays the host: it
 * creates the activities and the service the app starts, delivers its broadcasts, fakes the traffic counters.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp", shadows = {StartApp.PlatformTabHost.class, StartApp.PlatformTabSpec.class})
public class StartApp {

    /** Android's own TabHost and TabSpec, in place of Robolectric's shadows (which show every tab at once). */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup { }
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec { }

    private final Application app = RuntimeEnvironment.getApplication();
    private static Intent launcher() {   // what a launcher sends
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(
                "net.cyronor.android.g3watchdog", MainActivity.class.getName());
    }

    @Test
    public void start() throws Exception {
        // The device's mobile traffic counters (Android's TrafficStats), freshly booted
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        // 1st launch: welcome window, the user taps Next; the app starts its service, which opens
        // the initial setup (settings screen)
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        Intent welcome = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get().findViewById(R.id.bNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<NetMonitorService> service = Robolectric.buildService(
                NetMonitorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent setup = shadowOf(app).getNextStartedActivity();
        System.out.println("1st launch: MainActivity -> " + welcome.getComponent().getShortClassName()
                + " -> Next -> service -> " + setup.getComponent().getShortClassName());
        // The user fills the initial setup: a plan of 2 GB a month, warned at 80 %, and Android's traffic
        // counters (this host has no mobile interface in /proc, /sys); Save ends the setup and opens the report
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, setup).setup().get();
        ((EditText) settings.findViewById(R.id.etQuota)).setText("2");
        ((Spinner) settings.findViewById(R.id.spQuotaUnit)).setSelection(3);
        ((Spinner) settings.findViewById(R.id.spPeriodType)).setSelection(2);
        ((EditText) settings.findViewById(R.id.etWarnLevel)).setText("80");
        ((CheckBox) settings.findViewById(R.id.cbOldCountingInterface)).setChecked(false);
        settings.findViewById(R.id.bSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Initial setup: Save -> " + shadowOf(settings).getNextStartedActivity().getComponent().getShortClassName()
                + " (quota " + Util.humanizeSize(SettingsManager.getQuota()) + ", warn at " + SettingsManager.getWarnLevel() + " %)");

        // Mobile traffic seen by Android's counters, then the 2nd launch: MainActivity (re)starts
        // the service and opens the report
        ShadowTrafficStats.setMobileRxBytes(3500000);
        ShadowTrafficStats.setMobileTxBytes(400000);
        main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Intent next = shadowOf(main).getNextStartedActivity();   // the activity MainActivity opens
        int dataSent = netDataChangedCount();
        ActivityController<? extends Activity> report = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        System.out.println("2nd launch: MainActivity -> " + next.getComponent().getShortClassName());

        // The report asks the service for data (REFRESH_NOW); the service's thread answers with
        // NET_DATA_CHANGED (waits at most 10 s)
        for (int i = 0; i < 200 && netDataChangedCount() == dataSent; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        View window = report.get().getWindow().getDecorView();   // the screen that results
        printTexts(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen: " + png.getAbsolutePath());
        report.pause().stop().destroy();   // leaving the screen stops its auto-refresh thread
        service.destroy();
    }

    private int netDataChangedCount() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            n += "net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED".equals(i.getAction()) ? 1 : 0;
        return n;
    }

    /** Texts of the visible TextViews, in layout order. */
    private static void printTexts(View v) {
        if (v.isShown() && v instanceof TextView && ((TextView) v).length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            printTexts(((ViewGroup) v).getChildAt(i));
    }
}
