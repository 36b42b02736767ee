package net.cyronor.android.g3watchdog.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.net.UsageSource;
import net.cyronor.android.g3watchdog.net.UsageSourceManager;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * The settings screen. Opened by NetMonitorService on first run (extra 3gdog.initialSetup), and
 * by the report (extra settingsSection: the id of the header to scroll to). Save stores every
 * value with {@link SettingsManager#saveSettings} and tells the app's components with
 * ACTION_SETTINGS_CHANGED.
 */
public class SettingsActivity extends Activity {

	/**
	 * Poll interval (ms) per pollIntervalId: the settings screen's poll-interval
	 * choices (10 s, 1 min, 5 min, 15 min).
	 */
	private static final long[] POLL_INTERVALS_MS = { 10000L, 60000L, 300000L, 900000L };

	/**
	 * Get the monitor thread poll interval for a poll interval setting id.
	 * 
	 * @param pollIntervalId
	 *            the pollIntervalId setting (default 1)
	 * @return the poll interval in ms
	 */
	public static long getPollIntervalMillis(int pollIntervalId) {
		return POLL_INTERVALS_MS[pollIntervalId];
	}

	private SettingsManager settings;
	/** First run: save ends the setup and opens the report. */
	private boolean initialSetup;
	/** Position of the stored language in the language list, to tell a change. */
	private int languagePosition;
	/** Per-app stats source names; position 0 (best available) stands for none chosen. */
	private final List<String> statsSources = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = SettingsManager.getInstance(this);
		initialSetup = getIntent().getBooleanExtra("3gdog.initialSetup", false);
		setContentView(R.layout.settings);
		setTitle(R.string.settingsTitle);

		// Plan: the quota is shown as humanizeSize gives it, e.g. "1 GB"
		String[] quota = Util.humanizeSize(SettingsManager.getQuota()).split(" ");
		setText(R.id.etQuota, quota[0]);
		spinner(R.id.spQuotaUnit, getResources().getStringArray(R.array.units), UsageReportActivity.unitIndexOf(quota[1]));
		setText(R.id.etPeriodValue, SettingsManager.getQuotaPeriodValue());
		spinner(R.id.spPeriodType, getResources().getStringArray(R.array.periods), SettingsManager.getQuotaPeriodType());
		Calendar start = SettingsManager.getQuotaCurrentStart();
		((DatePicker) findViewById(R.id.dpPlanStart)).init(start.get(Calendar.YEAR), start.get(Calendar.MONTH),
			start.get(Calendar.DAY_OF_MONTH), null);
		setText(R.id.etWarnLevel, SettingsManager.getWarnLevel());

		// Monitoring
		spinner(R.id.spPollInterval, getResources().getStringArray(R.array.pollIntervals), SettingsManager.getPollIntervalId());
		check(R.id.cbCountWimaxAsMobile, SettingsManager.isCountWimaxAsMobile());
		check(R.id.cbCountRoamingAsMobile, SettingsManager.isCountRoamingAsMobile());
		check(R.id.cbOldCountingInterface, SettingsManager.isUseOldCountingInterface());
		check(R.id.cbForegroundService, SettingsManager.isForegroundService());
		statsSources.add(getString(R.string.ubaBestSource));
		for (UsageSource source : UsageSourceManager.getInstance(this).sources)
			statsSources.add(source.getName());
		spinner(R.id.spUbaStatsSource, statsSources.toArray(new String[statsSources.size()]),
			Math.max(0, statsSources.indexOf(SettingsManager.getUbaAltStatsSourceId())));

		// Notification
		spinner(R.id.spNotifIcon, getResources().getStringArray(R.array.notifIconVisibility), SettingsManager.getNotifIconVisibility());
		check(R.id.cbNotifVibrate, SettingsManager.isNotifShouldVibrate());
		check(R.id.cbNotifHideOnLockScreen, SettingsManager.isNotifHideOnSecureLockScreen());

		// Auto-disable: spinner positions are the DisablerRegistry technology ids
		check(R.id.cbAutoDisable, SettingsManager.isAutoDisableMobileNetwork());
		spinner(R.id.spAutoDisableTechnology, getResources().getStringArray(R.array.autoDisableTechnologies),
			SettingsManager.getAutoDisableTechnology());
		setText(R.id.etAutoDisableThreshold, SettingsManager.getAutoDisableQuotaThresholdPct());
		check(R.id.cbAutoReenable, SettingsManager.isAutoReenableMobileNetwork());
		check(R.id.cbKeepMms, SettingsManager.isApndroidKeepMmsEnabled());

		// Widgets
		check(R.id.cbWidgetPercentUsed, SettingsManager.isWidgetShowQuotaPercentUsed());
		check(R.id.cbWidgetDataUsed, SettingsManager.isWidgetShowQuotaDataUsed());
		check(R.id.cbWidgetTimeBar, SettingsManager.isWidgetShowTimeBar());
		check(R.id.cbWidgetColoredText, SettingsManager.isWidgetUseColoredText());
		check(R.id.cbWidgetAlertRoaming, SettingsManager.isWidgetAlertWhenRoaming());

		// Display
		languagePosition = Math.max(0, Util.findLocaleIndex(settings.getLanguage()));
		spinner(R.id.spLanguage, Util.loadLocaleDisplayNames(), languagePosition);
		spinner(R.id.spFirstDayOfWeek, Util.getWeekdayNames(),
			Math.max(0, Util.getWeekdayPosition(settings.getFirstDayOfWeek())));
		check(R.id.cbShowTimeBar, SettingsManager.isShowTimeBar());
		check(R.id.cbWhiteText, SettingsManager.isUseWhiteText());
		setText(R.id.etAutoRefreshSecs, SettingsManager.getAutoRefreshIntervalSecs());
		setText(R.id.etAutoRefreshPowerOff, SettingsManager.getAutoRefreshPowerOffMinutes());

		// Main screen layout
		check(R.id.cbMslShowGraph, SettingsManager.isMslGraphVisible());
		check(R.id.cbMslShowText, SettingsManager.isMslTextVisible());
		check(R.id.cbMslShowTable, SettingsManager.isMslTableVisible());
		check(R.id.cbMslShowUba, SettingsManager.isMslUbaVisible());

		findViewById(R.id.bSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// Opened for one section: scroll to its header once the layout is done
		final int section = getIntent().getIntExtra("settingsSection", 0);
		if (section != 0) {
			final ScrollView scroll = (ScrollView) findViewById(R.id.svSettings);
			scroll.post(new Runnable() {
				@Override
				public void run() {
					scroll.scrollTo(0, findViewById(section).getTop());
				}
			});
		}
	}

	/**
	 * Stores the screen's values and broadcasts ACTION_SETTINGS_CHANGED. A quota that is not a
	 * number is refused with a toast, and nothing is saved.
	 */
	private void save() {
		String quotaText = text(R.id.etQuota);
		long quota;
		try {
			// A comma is accepted as the decimal separator, as in the set-counters dialog
			quota = (long) (Double.valueOf(quotaText.replace(',', '.'))
				* UsageReportActivity.unitFactorOf(position(R.id.spQuotaUnit)));
		} catch (NumberFormatException e) {
			Util.showToast(this, getString(R.string.invalidQuota, quotaText), 5000L);
			return;
		}
		DatePicker datePicker = (DatePicker) findViewById(R.id.dpPlanStart);
		Calendar start = Util.getTodayStart();
		start.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		int periodType = position(R.id.spPeriodType);
		int periodValue = number(R.id.etPeriodValue, SettingsManager.getQuotaPeriodValue());
		boolean planChanged = periodType != SettingsManager.getQuotaPeriodType()
			|| periodValue != SettingsManager.getQuotaPeriodValue()
			|| start.getTimeInMillis() != SettingsManager.getQuotaCurrentStart().getTimeInMillis();
		boolean oldInterface = checked(R.id.cbOldCountingInterface);
		boolean wimaxAsMobile = checked(R.id.cbCountWimaxAsMobile);
		boolean countingChanged = oldInterface != SettingsManager.isUseOldCountingInterface()
			|| wimaxAsMobile != SettingsManager.isCountWimaxAsMobile();
		int firstDayOfWeek = Util.getWeekdayIndex(position(R.id.spFirstDayOfWeek));
		boolean firstDayOfWeekChanged = firstDayOfWeek != settings.getFirstDayOfWeek();
		// null keeps the stored language (or the device's, when none is stored)
		String language = position(R.id.spLanguage) == languagePosition ? null
			: Util.getLocaleTag(position(R.id.spLanguage));
		int source = position(R.id.spUbaStatsSource);

		SettingsManager.saveSettings(quota, periodType, periodValue, start,
			number(R.id.etWarnLevel, SettingsManager.getWarnLevel()),
			position(R.id.spPollInterval),
			position(R.id.spNotifIcon),
			checked(R.id.cbNotifVibrate),
			checked(R.id.cbAutoDisable),
			position(R.id.spAutoDisableTechnology),
			number(R.id.etAutoDisableThreshold, SettingsManager.getAutoDisableQuotaThresholdPct()),
			checked(R.id.cbAutoReenable),
			checked(R.id.cbKeepMms),
			checked(R.id.cbWidgetPercentUsed),
			checked(R.id.cbWidgetDataUsed),
			checked(R.id.cbWidgetColoredText),
			checked(R.id.cbWidgetAlertRoaming),
			oldInterface, language, firstDayOfWeek,
			checked(R.id.cbShowTimeBar),
			checked(R.id.cbForegroundService),
			wimaxAsMobile,
			checked(R.id.cbWidgetTimeBar),
			checked(R.id.cbWhiteText),
			number(R.id.etAutoRefreshSecs, SettingsManager.getAutoRefreshIntervalSecs()),
			number(R.id.etAutoRefreshPowerOff, SettingsManager.getAutoRefreshPowerOffMinutes()),
			checked(R.id.cbNotifHideOnLockScreen),
			checked(R.id.cbMslShowGraph), checked(R.id.cbMslShowText),
			checked(R.id.cbMslShowTable), checked(R.id.cbMslShowUba),
			source == 0 ? null : statsSources.get(source),
			checked(R.id.cbCountRoamingAsMobile));
		if (language != null)
			Util.setAppLocale(this, language);
		// Nothing else clears the fresh-install mark: without it the welcome screen comes back
		// at each launch and the service resets all counters at each start
		if (initialSetup)
			SettingsManager.clearJustInstalled();

		// The counting starts now on first run; a new plan period restarts the projection
		sendBroadcast(new Intent("net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED")
			.putExtra("mustResetQuotaCounters", initialSetup)
			.putExtra("mustSetStartCountingDate", planChanged && !initialSetup)
			.putExtra("mustUpdateMobileRxLastTxLast", countingChanged)
			.putExtra("firstDayOfWeekChanged", firstDayOfWeekChanged ? firstDayOfWeek : -1));
		if (initialSetup)
			startActivity(new Intent(this, UsageReportActivity.class));
		finish();
	}

	private void spinner(int id, String[] items, int position) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(position);
	}

	private int position(int id) {
		return ((Spinner) findViewById(id)).getSelectedItemPosition();
	}

	private void setText(int id, Object value) {
		((EditText) findViewById(id)).setText(String.valueOf(value));
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	/** The field's whole number, or the stored value when the field holds none. */
	private int number(int id, int stored) {
		try {
			return Integer.parseInt(text(id));
		} catch (NumberFormatException e) {
			return stored;
		}
	}

	private void check(int id, boolean checked) {
		((CheckBox) findViewById(id)).setChecked(checked);
	}

	private boolean checked(int id) {
		return ((CheckBox) findViewById(id)).isChecked();
	}
}
