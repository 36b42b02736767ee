/*
 * Drives SettingsActivity through its own views under Robolectric. open builds it from an intent,
 * type and select fill EditTexts and Spinners, and save clicks bSave and then runs the main
 * looper. Each test then checks the values in SettingsManager, the extras of the last
 * ACTION_SETTINGS_CHANGED, which activity was started and whether the screen is finishing. setUp
 * resets the singletons before loading the settings, so every test starts from the same first-run
 * values.
 */
package net.cyronor.android.g3watchdog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static final String SETTINGS_CHANGED = "net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED";
    /**
     * 2^30 bytes, what one GB in spQuotaUnit stands for, as the 2 GB check shows.
     */
    private static final long GB = 1073741824L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        SettingsManager.getInstance(app);   // first-run defaults: 1 GB a month, warn at 75 %
    }

    private SettingsActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views hold the
        // loaded settings before a test edits them.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void type(SettingsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void select(SettingsActivity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
    }

    private static void save(SettingsActivity activity) {
        activity.findViewById(R.id.bSave).performClick();
        // Runs the work the click posted to the main looper, such as the broadcast, before the
        // test checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last ACTION_SETTINGS_CHANGED sent, or null. */
    private Intent settingsChanged() {
        Intent found = null;
        // Keeps the last matching intent, so an earlier settings broadcast does not hide a later
        // one.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            found = SETTINGS_CHANGED.equals(i.getAction()) ? i : found;
        return found;
    }

    @Test
    public void initialSetupSavesThePlanEndsTheSetupAndOpensTheReport() {
        // as NetMonitorService opens it on first run
        SettingsActivity activity = open(new Intent(app, SettingsActivity.class).putExtra("3gdog.initialSetup", true));
        type(activity, R.id.etQuota, "2");
        select(activity, R.id.spQuotaUnit, 3);   // GB
        type(activity, R.id.etPeriodValue, "1");
        select(activity, R.id.spPeriodType, 2);   // month
        type(activity, R.id.etWarnLevel, "80");
        save(activity);

        assertTrue(SettingsManager.isNotJustInstalled());
        // 2 in etQuota with the GB unit is stored in bytes: 2 × 1073741824 = 2147483648.
        assertEquals(2 * GB, SettingsManager.getQuota());
        assertEquals(2, SettingsManager.getQuotaPeriodType());
        assertEquals(1, SettingsManager.getQuotaPeriodValue());
        assertEquals(80, SettingsManager.getWarnLevel());
        // A first setup asks the service to reset the plan counters.
        assertTrue(settingsChanged().getBooleanExtra("mustResetQuotaCounters", false));
        // The initial setup hands over to the report screen and closes itself.
        assertEquals(UsageReportActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aQuotaThatIsNotANumberIsRefusedAndNothingIsSaved() {
        SettingsActivity activity = open(new Intent(app, SettingsActivity.class));
        // Only the quota is invalid; the valid warn level typed with it is checked below to show
        // that nothing was saved.
        type(activity, R.id.etQuota, "lots");
        type(activity, R.id.etWarnLevel, "90");
        save(activity);

        assertEquals(GB, SettingsManager.getQuota());
        assertEquals(75, SettingsManager.getWarnLevel());
        // The error dialog quotes the text that was typed.
        assertEquals(app.getString(R.string.invalidQuota, "lots"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        // No broadcast, and the screen stays open so the entry can be corrected.
        assertNull(settingsChanged());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void laterChangesApplyTheLanguageAndTellTheServiceWhatToRedo() {
        SettingsManager settings = SettingsManager.getInstance(app);
        // Picks whichever of Monday and Sunday is not current, so the setting really changes.
        int otherDay = settings.getFirstDayOfWeek() == Calendar.MONDAY ? Calendar.SUNDAY : Calendar.MONDAY;
        Calendar newStart = SettingsManager.getQuotaCurrentStart();
        newStart.add(Calendar.DATE, -3);
        // Read before opening so the checkbox can be flipped to the other value.
        boolean oldInterface = SettingsManager.isUseOldCountingInterface();

        SettingsActivity activity = open(new Intent(app, SettingsActivity.class));
        ((DatePicker) activity.findViewById(R.id.dpPlanStart)).updateDate(newStart.get(Calendar.YEAR),
                newStart.get(Calendar.MONTH), newStart.get(Calendar.DAY_OF_MONTH));
        select(activity, R.id.spFirstDayOfWeek, Util.getWeekdayPosition(otherDay));
        ((CheckBox) activity.findViewById(R.id.cbOldCountingInterface)).setChecked(!oldInterface);
        select(activity, R.id.spLanguage, Util.findLocaleIndex("fr"));
        // The locale in use is saved before save switches it, and restored in finally so later
        // tests do not run in French.
        String deviceLanguage = Util.getCurrentLocaleTag(app);
        try {
            save(activity);
            assertEquals("fr", settings.getLanguage());
            assertEquals("fr", Locale.getDefault().getLanguage());   // applied at once
        } finally {
            Util.setAppLocale(app, deviceLanguage);
        }

        Intent changed = settingsChanged();
        // Default true, so this passes only if the extra is sent as false: a later change does not
        // reset the plan counters.
        assertFalse(changed.getBooleanExtra("mustResetQuotaCounters", true));
        // These two use false as default, so each extra must be sent as true after the plan start,
        // first day of week and counting interface changed.
        assertTrue(changed.getBooleanExtra("mustSetStartCountingDate", false));
        assertTrue(changed.getBooleanExtra("mustUpdateMobileRxLastTxLast", false));
        // The new first day of week travels in the broadcast as its Calendar constant.
        assertEquals(otherDay, changed.getIntExtra("firstDayOfWeekChanged", -1));
        assertEquals(newStart.getTimeInMillis(), SettingsManager.getQuotaCurrentStart().getTimeInMillis());
        assertEquals(otherDay, settings.getFirstDayOfWeek());
        // Only the initial setup marks the app as set up; a later change leaves this false.
        assertFalse(SettingsManager.isNotJustInstalled());
        // Without the initial-setup extra no other screen is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theReportsLayoutButtonOpensTheMainScreenLayoutSection() {
        // settingsSection carries the view id of the section header to show.
        SettingsActivity activity = open(new Intent(app, SettingsActivity.class)
                .putExtra("settingsSection", R.id.tvSettingsMainScreenLayout));
        // Runs the scroll the activity posts after layout.
        shadowOf(Looper.getMainLooper()).idle();

        // scrolled down so that the header, near the end, is on screen
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.svSettings);
        int top = activity.findViewById(R.id.tvSettingsMainScreenLayout).getTop();
        assertTrue(scroll.getScrollY() > 0);
        // The header's top must lie in the visible window, from scrollY up to scrollY plus the
        // view's height.
        assertTrue(top >= scroll.getScrollY() && top < scroll.getScrollY() + scroll.getHeight());
    }
}
