/*
 * Shows a table of traffic history for one network type and one period granularity, chosen with
 * two spinners. Each spinner change updates the shared fields connectionType, periodType, introRes
 * and maxRows, then rebuilds history through createHistory, logs the screen and redraws the table.
 * refreshTable shows at most maxRows entries, newest period first, followed by an average over the
 * whole history. The export and import buttons hand the current connectionType to whichever
 * history is current when they are clicked. periodType must be set before createHistory runs,
 * because createHistory chooses the history class from it.
 */
package net.cyronor.android.g3watchdog.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.service.CalendarProvider;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;
import net.cyronor.android.g3watchdog.util.Analytics;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Activity for "Quota History", "Day History", "Week History" and "Month History".
 * 
 */
public class TrafficHistoryActivity extends Activity
implements HistoryFactory, CalendarProvider {
	/**
	 * The start date of the current plan, taken from the Intent.
	 * See {@link #getCalendar()}
	 */
	private Calendar startDate = null;

	/**
	 * Set in constructor
	 */
	private HistoryFactory provider = null;

	/**
	 * These defaults match the PLAN branch of the period spinner, so the first screen looks the
	 * same as choosing PLAN.
	 */
	private int titleRes = R.string.trafficHistoryTitle;
	private int introRes = R.string.quotaHistoryIntro;
	/**
	 * Caps how many history rows the table shows. It is 31 for DAY and 12 for every other period.
	 */
	private int maxRows = 12;

	/**
	 * Replaced on each spinner change. The button listeners read this field at click time, so they
	 * always act on the current history.
	 */
	private CounterHistory history = null;

	/**
	 * Constructor
	 */
	public TrafficHistoryActivity() {
		// The activity itself creates the histories
		provider = this;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		assert provider != null;
		this.history = provider.createHistory(this); // returns a PlanHistory

		if (Log.isLoggable("3gw.TrafficHistActiv", Log.DEBUG)) {
			Log.d("3gw.TrafficHistActiv", "TrafficHistoryActivity started");
		}

		// Call once everything's initialized
		setContentView(R.layout.traffichistory);

		final TextView title = (TextView) findViewById(R.id.title);
		title.setText(this.getString(this.titleRes));

		TextView tv = (TextView) findViewById(R.id.intro);
		// On a landscape QVGA screen the intro is hidden rather than filled in, to save space.
		if (Util.isLandscapeQvga(this)) {
			tv.setVisibility(View.GONE); // Save some space
		}
		else {
			tv.setText(Util.formatHtml(this, this.introRes, this.maxRows));
		}

		refreshTable();

		// EXPORT/IMPORT BUTTONS
		(findViewById(R.id.bExport)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View vButton) {
				// Uses the network type selected at the moment of the click, not the one selected
				// when the listener was created.
				final String status = history.exportToCsv(connectionType);
				Analytics.logClick(TrafficHistoryActivity.this, "Export History");
				Toast.makeText(TrafficHistoryActivity.this, status, Toast.LENGTH_LONG).show();
			}});

		(findViewById(R.id.bImport)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View vButton) {
				// Ask for confirmation before importing
				new AlertDialog.Builder(TrafficHistoryActivity.this)
				.setIcon(R.drawable.app_icon)
				.setTitle(R.string.appName)
				.setMessage(getString(R.string.confirmImportHistory, 
						history.getPeriodName()))
						.setNegativeButton(R.string.no, null)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
														public final void onClick(final DialogInterface vDialog, final int vButton) {
							Analytics.logClick(TrafficHistoryActivity.this, "Import History");

							final String status = history.importFromCsv(connectionType);
							// The table is redrawn only when the status starts with "OK". The
							// toast shows the status whether or not the import succeeded.
							if (status.startsWith("OK")) {
								refreshTable(); // table data has changed, reflect it in UI
							}
							Toast.makeText(TrafficHistoryActivity.this, status, Toast.LENGTH_LONG).show();
						}
						})
						.create()
						.show();
			}});

		Spinner sp = (Spinner) findViewById(R.id.spUsageType);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.usageType, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			public final void onItemSelected(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				// The spinner position indexes NetworkType.values() directly, so the entries in
				// R.array.usageType must follow the enum's declaration order.
				final NetworkType newType = NetworkType.values()[position];
				// Nothing is rebuilt when the selection repeats the current type, for example a
				// selection event that matches the default.
				if (newType != connectionType) {
					connectionType = newType;
					// Change the intro
					TextView tv = (TextView) findViewById(R.id.intro);
					if (Util.isLandscapeQvga(TrafficHistoryActivity.this)) {
						tv.setVisibility(View.GONE); // Save space
					}
					else {
						tv.setText(Util.formatHtml(TrafficHistoryActivity.this, introRes, maxRows));
					}
					// Change the underlying data
					history = provider.createHistory(TrafficHistoryActivity.this);
					updateStatus();
					refreshTable(); // refresh data
				}
			}
			public final void onNothingSelected(AdapterView<?> parent) {
				// NOP
			}
		});

		sp = (Spinner) findViewById(R.id.spPeriodType);
		adapter = ArrayAdapter.createFromResource(
				this, R.array.periodType, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			public final void onItemSelected(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				final Period newPeriod = Period.values()[position];
				if (newPeriod != periodType) {
					// Only the intro text and the row cap depend on the period. A DAY view, for
					// example, can show up to 31 rows.
					switch(newPeriod) {
					case PLAN:
						introRes = R.string.quotaHistoryIntro;
						maxRows = 12;
						break;
					case DAY:
						introRes = R.string.dayHistoryIntro;
						maxRows = 31;
						break;
					case WEEK:
						introRes = R.string.weekHistoryIntro;
						maxRows = 12;
						break;
					case MONTH:
						introRes = R.string.monthHistoryIntro;
						maxRows = 12;
						break;
					}

					// Must be assigned before createHistory below, which switches on periodType to
					// pick the history class.
					periodType = newPeriod;
					// Change the intro
					TextView tv = (TextView) findViewById(R.id.intro);
					if (Util.isLandscapeQvga(TrafficHistoryActivity.this)) {
						tv.setVisibility(View.GONE); // Save space
					}
					else {
						tv.setText(Util.formatHtml(TrafficHistoryActivity.this, introRes, maxRows));
					}
					
					// Change the underlying data
					history = provider.createHistory(TrafficHistoryActivity.this);
					updateStatus();
					refreshTable(); // refresh data
				}
			}
			public final void onNothingSelected(AdapterView<?> parent) {
				// NOP
			}
		});
	} // onCreate

	@Override
	protected void onResume() {
		super.onResume();
		updateStatus();
	}

	/**
	 * Get data from the underlying model, populating the table
	 * at the center of the screen.
	 */
	private void refreshTable() {
		List<CounterHistory.PeriodCounters> data;
		List<CounterHistory.PeriodCounters> shown;

		final TableLayout tl = (TableLayout) findViewById(R.id.tlHistory);
		tl.removeAllViews();

		assert this.history != null;
		// Entries whose received count is -1 are kept in this list. They are skipped later, both
		// when drawing rows and when averaging.
		data = this.history.getAllCounters(connectionType);
		final int size = data.size(); 
		if (size > this.maxRows) {
			// Keeps the last maxRows entries of the list. With 40 entries and maxRows 12, this is
			// subList(28, 40).
			shown = data.subList(size - this.maxRows, size);
		}
		else {
			shown = data;
		}

		// Prepopulate some stuff
		final Resources res = getResources();
		final int dateFgColor = res.getColor(R.color.historyDateFg);
		final int evenRowBgColor = res.getColor(R.color.historyEvenRowBg);
		final int oddRowBgColor = res.getColor(R.color.historyOddRowBg);

		// Sort
		if (shown.size() > 0) {
			// Sorts by the period label's string order, descending. When shown is a subList, this
			// also reorders that range inside data. The average below ignores order, so it is
			// unaffected.
			Collections.sort(shown, new Comparator() {
								public int compare(Object obj1, Object obj2) {
					CounterHistory.PeriodCounters pc1 = (CounterHistory.PeriodCounters) obj1;
					CounterHistory.PeriodCounters pc2 = (CounterHistory.PeriodCounters) obj2;
					return pc2.period.compareTo(pc1.period); // reverse order
				}});
		}

		// Fill the table with rows
		int rowIdx = 0;
		for (CounterHistory.PeriodCounters rep: shown) {
			final int flags = rowIdx++;
			// rowIdx advances for every entry, including hidden -1 rows, so the alternating color
			// follows position in the shown list.
			final int rowBgColor = (flags % 2 == 0) ? evenRowBgColor : oddRowBgColor;
			
			// Rows with -1 counters are not shown
			if (rep.received != -1) {
				final TableRow tr = createRow(rep, rowBgColor, dateFgColor);
				tl.addView(tr);
			}
		}

		// Display average at the end, computed over the whole history
		if (data.size() > 0) {
			// The average covers every valid entry in data, not only the rows shown. Both sums use
			// long to hold large byte totals.
			long avgReceived = 0;
			long avgTransmitted = 0;
			int counterCount = 0;
			for (CounterHistory.PeriodCounters rep: data) {
				if (rep.received != -1) {
					avgReceived += rep.received;
					avgTransmitted += rep.transmitted;
					++counterCount;
				}
			}
			// No row of this type holds a value (all -1, e.g. a fresh store): no average to show
			if (counterCount == 0) {
				return;
			}
			// Integer division truncates. For example, received values 100 and 101 give 201 / 2 =
			// 100.
			avgReceived /= counterCount;
			avgTransmitted /= counterCount;

			// Horizontal ruler separating the average
			View v = new View(this);
			v.setBackgroundColor(res.getColor(R.color.historyHeaderBg));
			// A full-width bar 2 pixels high separates the period rows from the average row.
			tl.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
			// The average
			final TableRow tr = createRow(
					new CounterHistory.PeriodCounters(getString(R.string.average), avgReceived, avgTransmitted),
					res.getColor(android.R.color.black), dateFgColor);
			tl.addView(tr);
		}
	}

	/**
	 * Builds four cells: the period label, received, transmitted, and their sum. The three byte
	 * columns are right-aligned and monospaced so their digits line up.
	 */
	private TableRow createRow(final CounterHistory.PeriodCounters rep, final int rowColor, final int dateFgColor) {
		TableRow tr = new TableRow(this);
		tr.setBackgroundColor(rowColor);
		final ViewGroup.MarginLayoutParams mlp 
				= new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// left, top, right, bottom
		mlp.setMargins(1, 1, 1, 1);
		tr.setLayoutParams(mlp);

		tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv = new TextView(this);
		tv.setBackgroundColor(getResources().getColor(android.R.color.black));
		tv.setTypeface(Typeface.MONOSPACE);
		tv.setTextColor(dateFgColor);
		tv.setText(rep.period);
		tr.addView(tv);

		tv = new TextView(this);
		tv.setBackgroundColor(getResources().getColor(android.R.color.black));
		tv.setGravity(Gravity.RIGHT);
		tv.setPadding(0, 0, 2, 0);
		tv.setTypeface(Typeface.MONOSPACE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);            	
		tv.setText(Util.humanizeSize(rep.received));
		tr.addView(tv);

		tv = new TextView(this); 
		tv.setBackgroundColor(getResources().getColor(android.R.color.black));
		tv.setGravity(Gravity.RIGHT);
		tv.setPadding(0, 0, 2, 0);
		tv.setTypeface(Typeface.MONOSPACE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);            	
		tv.setText(Util.humanizeSize(rep.transmitted));
		tr.addView(tv);

		tv = new TextView(this); 
		tv.setBackgroundColor(getResources().getColor(android.R.color.black));
		tv.setGravity(Gravity.RIGHT);
		tv.setPadding(0, 0, 2, 0);
		tv.setTypeface(Typeface.MONOSPACE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);            	
		// The total is computed here, not stored. For the average row it is the sum of the two
		// truncated averages.
		tv.setText(Util.humanizeSize(rep.received + rep.transmitted));
		tr.addView(tv);

		return tr;
	}

	/**
	 * Create the history matching the selected period type.
	 * @param vContext Context to use
	 */
	@Override
	public final CounterHistory createHistory(final Context vContext) {
		// Only PlanHistory gets this activity as its CalendarProvider, so only the plan view
		// depends on the plan start date from the Intent.
		CounterHistory c = null;
		switch (this.periodType) {
		case PLAN:
			c = new PlanHistory(vContext, this);
			break;

		case DAY:
			c = new DayHistory(vContext);
			break;

		case WEEK:
			c = new WeekHistory(vContext);
			break;

		case MONTH:
			c = new MonthHistory(vContext);
			break;
		}
		return c;
	}

	/** @see CalendarProvider#getCalendar() */
	@Override
	public final Calendar getCalendar() {
		if (startDate == null) {
			// Reads the start date once and caches it, so later calls ignore any change to the
			// Intent. If the extra is missing, 0 ms is passed to Util.toCalendar.
			startDate = Util.toCalendar(getIntent().getLongExtra("3gdog.planStartDateMs", 0));
		}
		return startDate;
	}

	/**
	 * Field initializers run before the constructor, so onCreate's first createHistory call sees
	 * PLAN.
	 */
	private NetworkType connectionType = NetworkType.LOCAL;
	private Period periodType = Period.PLAN;
	String lastStatus;
	
	/**
	 * Builds a screen name such as "WIFI - DAY", or "MOBILE - PLAN" for LOCAL. It sends the name
	 * to Analytics only when it differs from lastStatus, so onResume does not log the same screen
	 * again. ROAMING returns without logging.
	 */
	private void updateStatus() {
		String name = null;

		switch (this.connectionType) {
		case LOCAL:
			name = "MOBILE";
			break;
		case WIFI:
			name = this.connectionType.name();
			break;
		case ROAMING:
			return;
		}
		name += " - " + this.periodType.name();
		if (!name.equals(lastStatus)) {
			lastStatus = name;
			Analytics.logScreen(this, lastStatus);
		}
	}
}
