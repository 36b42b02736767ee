package net.cyronor.android.g3watchdog.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Arrays;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.counters.PeriodCounters;
import net.cyronor.android.g3watchdog.report.UsageReportActivity;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * The G3DogWidgetProvider is the widget provider. In reaction to received
 * broadcasts to update or to be initially displayed on screen, its refresh()
 * method will be called.
 * 
 */
@SuppressWarnings("deprecation")
public class G3DogWidgetProvider extends AppWidgetProvider
{

	/**
	 * Text scale constants
	 */
	//@formatter:off
	public static final class TextScale
	{
	protected TextScale() {}
	public static final int NORMAL       = 1;
	public static final int SMALL        = 2;
	public static final int SMALLEST     = 3;
	public static final int LARGE        = 4;
	public static final int LARGEST      = 5;
	/**
	 * values() returns a copy, so callers cannot alter this array.
	 */
	private static final int[] ALL       = {NORMAL, SMALL, SMALLEST, LARGE, LARGEST};

	/** Returns all the text scale values */
	public static int[] values() { return ALL.clone(); }
	} // nested class TextScale
	//@formatter:on

	private static final String TAG = "3gw.WidgetProvider";

	/**
	 * Last instance of a G3DogWidgetProvider, to get its refreshing last values
	 * (percentUsed, dataUsed) when a new widget instance is created.
	 */
	private static G3DogWidgetProvider lastInstance = null;

	private static DisplayMetrics displayMetrics = null;
	private static SettingsManager settings = null;
	private static boolean showPercentUsed;
	private static boolean showDataUsed;
	private static boolean showTimeBar;
	private static boolean colorizeText;
	private static boolean showRoamingStatus;

	protected String dataUsedStr;
	protected String percentUsedStr;
	protected int planTimePercent;
	protected NetMonitorService.UsageStatus status;
	protected int statusColor;
	protected boolean roaming;
	/** Flag to force a refresh (to apply settings changes) */
	protected boolean forceRefresh;

	/**
	 * Defaults set in the constructor; subclasses may replace the layout and the clickable view.
	 */
	protected int layoutId;
	/** View on which a click causes the UsageReportActivity to start */
	protected int clickViewId;

	/** Name of the component to be refreshed */
	protected ComponentName componentName;

	private Context context;
	private Intent intent;

	// Task performing the onReceive actions
	private Runnable onReceiveTask = new Runnable()
	{
		public void run()
		{
			String action = intent.getAction();
			if (action == null) return;

			// Load required objects
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Action %s received", action));
			// Display metrics are cached once for all instances and supply the density used by
			// createProgressBarBitmap().
			if (displayMetrics == null)
			{
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

				displayMetrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(displayMetrics);
			}

			if (action.equals("net.cyronor.android.g3watchdog.ACTION_NET_DATA_CHANGED"))
			{
				Bundle bundle = intent.getExtras();
				// "%.1f" follows the default locale and may produce a comma decimal separator,
				// such as "42,5". The parsing in refresh() accounts for this.
				String percentUsedStr = String.format("%.1f", bundle.getDouble("3gdog.percentUsed"));
				String dataUsedStr = null;
				int planTimePercent;

				if (!bundle.containsKey("3gdog.mobileCtrs"))
					Log.e(TAG, "MISSING EXTRA with KEY " + "3gdog.mobileCtrs");
				else
				{
					if (bundle.getLongArray("3gdog.mobileCtrs") == null)
						Log.e(TAG, "EXTRA " + "3gdog.mobileCtrs" + " is NULL");

					// Create PeriodCounters instance from incoming periodCounters
					PeriodCounters periodCounters = new PeriodCounters(
							bundle.getLongArray("3gdog.mobileCtrs"));
					long dataUsed = periodCounters.planRx + periodCounters.planTx;

					dataUsedStr = Util.humanizeSize(dataUsed);
					planTimePercent = (int) Math.round(bundle.getDouble("3gdog.planTimePercent"));

					if (dataUsedStr.length() > 9) dataUsedStr = Util.humanizeSizeShort(dataUsed);

					// The sender's status is received as an ordinal. Enum order must match on both
					// sides, and an out-of-range index throws.
					NetMonitorService.UsageStatus status = NetMonitorService.UsageStatus.values()[bundle
							.getInt("3gdog.status")];
					int statusColor = bundle.getInt("3gdog.statusColor");

					// If no widget instance found, save data and cancel
					if (getWidgetIds(context).length == 0)
					{
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.d(TAG, "Ignore ACTION_NET_DATA_CHANGED (no widget instance)");

						G3DogWidgetProvider.this.percentUsedStr = percentUsedStr;
						G3DogWidgetProvider.this.dataUsedStr = dataUsedStr;
						G3DogWidgetProvider.this.planTimePercent = planTimePercent;
						G3DogWidgetProvider.this.status = status;
						G3DogWidgetProvider.this.statusColor = statusColor;
					}

					// Else (the widget instance(s) exist(s)): refresh it/them
					else
					{
						// Only the percent text, data text and plan time are compared. A change in
						// status, color or roaming alone does not trigger a refresh here.
						if (!forceRefresh)
						{
							// Check for change in usage
							if (!(percentUsedStr.equals(G3DogWidgetProvider.this.percentUsedStr)
									&& dataUsedStr.equals(G3DogWidgetProvider.this.dataUsedStr) && planTimePercent == G3DogWidgetProvider.this.planTimePercent))
							{
								// Refresh needed => continue to the real refresh() call
							}
							else
							{
								// No refresh => skip the real refresh() call
								if (Log.isLoggable(TAG, Log.DEBUG))
									Log.d(TAG, "No change in usage => no refresh needed");
								return;
							}
						}
						else
							forceRefresh = false;

						// Refresh the widget
						refresh(context, percentUsedStr, dataUsedStr, status, statusColor, planTimePercent, roaming);

						// Update latest values
						G3DogWidgetProvider.this.percentUsedStr = percentUsedStr;
						G3DogWidgetProvider.this.dataUsedStr = dataUsedStr;
						G3DogWidgetProvider.this.planTimePercent = planTimePercent;
						G3DogWidgetProvider.this.status = status;
						G3DogWidgetProvider.this.statusColor = statusColor;
					}
				}
			}

			else if (action.equals("net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED"))
			{
				// Reload settings values
				loadSettings(context, true);

				// Refresh with existing values to apply settings changes
				forceRefresh = true;
			}

			else if (action.equals("net.cyronor.android.g3watchdog.ACTION_ROAMING_STATUS_CHANGED"))
			{
				Bundle bundle = intent.getExtras();
				// The roaming flag is kept on this instance so later refreshes reuse it. The
				// redraw uses the last stored usage values.
				roaming = bundle.getBoolean("3gdog.roamingNewStatus");

				// If some widget instances exist, refresh them
				if (getWidgetIds(context).length > 0)
				{
					refresh(context, percentUsedStr, dataUsedStr, status, statusColor, planTimePercent, roaming);
				}
				else
				{
					if (Log.isLoggable(TAG, Log.DEBUG))
						Log.d(TAG, "Ignore ACTION_ROAMING_STATUS_CHANGED (no widget instance)");
				}
			}

			else
			{
				// All other actions are forwarded to the super
				G3DogWidgetProvider.super.onReceive(context, intent);
			}

		} // run()

	}; // inner class onReceiveTask

	/**
	 * A new receiver instance may be created for each broadcast, so the last displayed values are
	 * carried over from the previous instance through the static lastInstance.
	 */
	public G3DogWidgetProvider()
	{
		if (Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, "Constructor called");

		// Get last live values from the last alive instance of G3DogWidgetProvider.
		if (lastInstance == null)
		{
			dataUsedStr = "...";
			percentUsedStr = "...";
			planTimePercent = 0;
			status = NetMonitorService.UsageStatus.UNDETERMINED;
			statusColor = 0;
			roaming = false;
			forceRefresh = false;
		}
		else
		{
			percentUsedStr = lastInstance.percentUsedStr;
			dataUsedStr = lastInstance.dataUsedStr;
			planTimePercent = lastInstance.planTimePercent;
			status = lastInstance.status;
			statusColor = lastInstance.statusColor;
			roaming = lastInstance.roaming;
			forceRefresh = lastInstance.forceRefresh;
		}

		// Default values
		layoutId = R.layout.widget;
		clickViewId = R.id.widget;
		// The component is built from the runtime class, so each provider subclass queries and
		// updates only its own widget ids.
		componentName = new ComponentName("net.cyronor.android.g3watchdog",
				getClass().getName());

		lastInstance = this;
	} // constructor


	/**
	 * Global AppWidgetProvider.onReceive() entry point. The processing is done
	 * by onReceiveTask. Actions not handled there are forwarded to super to
	 * get the normal onReceive() flow (onEnabled(), onUpdate(), onDisabled(),
	 * etc.).
	 */
	@Override
	public synchronized void onReceive(final Context context, final Intent intent)
	{
		// The task reads context and intent from these fields before onReceive() returns.
		this.context = context;
		this.intent = intent;
		onReceiveTask.run();
	}

	@Override
	public void onEnabled(Context context)
	{
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onEnabled called");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG,
					String.format("onUpdate called --> %s widget instance ids=[%s]",
							getClass().getSimpleName(), idsToString(getWidgetIds(context))));

		// Refresh current (i.e. last seen) texts!
		refresh(context, percentUsedStr, dataUsedStr, status, statusColor, planTimePercent, roaming);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG,
					String.format("onDeleted called --> remaining %s widget ids=[%s]",
							getClass().getSimpleName(), idsToString(getWidgetIds(context))));
	}

	@Override
	public void onDisabled(Context context)
	{
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onDisabled called");
	}


	/**
	 * (Re)load the settings and initialize static members.
	 * 
	 * @param context
	 * @param forceReload
	 *            Force reloading settings if true
	 */
	private static void loadSettings(Context context, boolean forceReload)
	{
		// The first call always loads the settings, whatever forceReload says. The static flags
		// are shared by every provider subclass.
		if (settings == null)
		{
			settings = SettingsManager.getInstance(context);
			forceReload = true;
		}
		if (forceReload)
		{
			showPercentUsed = SettingsManager.isWidgetShowQuotaPercentUsed();
			showDataUsed = SettingsManager.isWidgetShowQuotaDataUsed();
			showTimeBar = SettingsManager.isWidgetShowTimeBar();
			colorizeText = SettingsManager.isWidgetUseColoredText();
			showRoamingStatus = SettingsManager.isWidgetAlertWhenRoaming();
		}
	}


	protected final void refresh(Context context, String quotaPercentUsedStr, String quotaDataUsedStr,
			NetMonitorService.UsageStatus status, int statusColor, int planTimePercent, boolean roaming)
	{
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG,
					String.format(
							"refresh(quotaPercentUsedStr=%s, quotaDataUsedStr=%s, statusColor=%d, planTimePercent=%d, roaming=%s) called",
							quotaPercentUsedStr, quotaDataUsedStr, statusColor, planTimePercent, roaming));

		long start = System.currentTimeMillis();

		// If values not initialized (can be the case when widget just added),
		// we send the ACTION_REFRESH_NOW now.
		if (status == NetMonitorService.UsageStatus.UNDETERMINED || "...".equals(quotaDataUsedStr)
				|| "...".equals(quotaPercentUsedStr))
		{
			context.sendBroadcast(new Intent("net.cyronor.android.g3watchdog.ACTION_REFRESH_NOW"));
			Log.w(TAG, "refresh: Uninitialized values  => broadcasted ACTION_REFRESH_NOW.");
		}


		// Prepare the GUI init of the widget
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), layoutId);
		Intent clickIntent = new Intent(context, UsageReportActivity.class);
		// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions use CLEAR_TOP |
		// SINGLE_TOP.
		clickIntent.setFlags(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The request code is derived from the class, so each provider subclass keeps its own
		// PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				getClass().hashCode(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(clickViewId, pendingIntent);


		// Reload settings
		loadSettings(context, false);


		// Adjust values
		statusColor = adjustStatusColor(status, statusColor);
		int color = getStatusColor(status, statusColor);
		boolean showText = showPercentUsed || showDataUsed;


		// Set the GUI
		if (showText)
		{
			// Text 
			if (!showDataUsed || quotaDataUsedStr == null) quotaDataUsedStr = null;
			// This builds either "<data>\n<percent> %" or "<percent> %" alone. The result stays
			// null when neither part is available.
			if (showPercentUsed && quotaPercentUsedStr != null)
			{
				if (quotaDataUsedStr == null)
					quotaDataUsedStr = String.format("%s %%", quotaPercentUsedStr);
				else
					quotaDataUsedStr = String.format("%s\n%s %%", quotaDataUsedStr, quotaPercentUsedStr);
			}

			// Adjust font scaling (smaller text with a custom launcher)
			int fontScaleIndex;
			boolean bigWidget = this instanceof G3DogWidgetBigProvider;
			if (Util.isCustomLauncher(context))
				fontScaleIndex = TextScale.SMALL;
			else
				fontScaleIndex = TextScale.NORMAL;
			// Multiplier applied to both title and numbers, from 0.6 (SMALLEST) to 1.5 (LARGEST).
			float textSizeFactor;
			if (fontScaleIndex == TextScale.NORMAL)
				textSizeFactor = 1f;
			else if (fontScaleIndex == TextScale.SMALL)
				textSizeFactor = 0.85f;
			else if (fontScaleIndex == TextScale.SMALLEST)
				textSizeFactor = 0.6f;
			else if (fontScaleIndex == TextScale.LARGE)
				textSizeFactor = 1.2f;
			else
				textSizeFactor = 1.5f;

			// Get base title font size
			Resources res = context.getResources();
			float titleSizeSp, textSizeSp;
			if (bigWidget)
			{
				// Dimensions are read in px and converted back to dp because setTextSize(float)
				// interprets its argument as sp.
				titleSizeSp = Util.pxToDp(context, res.getDimension(R.dimen.wgtBigTitleTextSize));
				textSizeSp = Util.pxToDp(context, res.getDimension(R.dimen.wgtBigNumbersTextSize));
			}
			else
			{
				titleSizeSp = Util.pxToDp(context, res.getDimension(R.dimen.wgtTitleTextSize));
				textSizeSp = Util.pxToDp(context, res.getDimension(R.dimen.wgtNumbersTextSize));
			}

			//@formatter:off
			// Set sizes and content to views
			updateViews.setTextViewText(R.id.widgetTitle, context.getText(R.string.widgetTitle));
			updateViews.setFloat(R.id.widgetTitle, "setTextSize", titleSizeSp * textSizeFactor);
			
			updateViews.setTextViewText(R.id.widgetText, quotaDataUsedStr);
			// Text uses the color mapped by getStatusColor(), while the bars below use statusColor
			// as adjustStatusColor() returned it.
			updateViews.setTextColor(R.id.widgetText, colorizeText ? color : Color.WHITE);
			updateViews.setFloat(R.id.widgetText, "setTextSize", textSizeSp * textSizeFactor);
			//@formatter:on

		} // if (showText)

		// With neither percent nor data enabled, the text view is hidden and its content is left
		// as set by the layout.
		updateViews.setViewVisibility(R.id.widgetText, showText ? View.VISIBLE : View.GONE);


		// Usage bar
		int percentUsed = 0;
		try
		{
			// Undoes a locale comma before parsing, so "42,5" becomes 42.5 and rounds to 43. A
			// non-numeric value such as the "..." placeholder leaves percentUsed at 0.
			percentUsed = Math
					.round(Float.valueOf(quotaPercentUsedStr.replace(',', '.')).floatValue());
		}
		catch (NumberFormatException e)
		{}

		updateViews.setImageViewBitmap(R.id.widgetUsageBar,
				createUsageBar(percentUsed, statusColor));

		// Time bar
		if (showTimeBar)
		{
			// The time bar image is only replaced when the setting is on; otherwise its view is
			// not touched here.
			updateViews.setImageViewBitmap(R.id.widgetTimeBar,
					createTimeBar(planTimePercent, statusColor));
		}


		// Alert when roaming
		boolean showRoamingMark = showRoamingStatus && roaming;
		// The mark is shown only when both the setting and the current roaming flag are true.
		if (showRoamingMark) updateViews.setTextViewText(R.id.widgetRoaming,
				context.getText(R.string.roaming));
		updateViews.setViewVisibility(R.id.widgetRoaming, showRoamingMark ? View.VISIBLE
				: View.GONE);



		// Perform real refresh of the widget
		AppWidgetManager.getInstance(context).updateAppWidget(getWidgetIds(context), updateViews);


		long end = System.currentTimeMillis();
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Time to refresh the widget(s): %d ms", end - start));

	} // refresh()


	/**
	 * Returns statusColor unchanged.
	 */
	protected int adjustStatusColor(NetMonitorService.UsageStatus status, int statusColor)
	{
		return statusColor;
	}

	/**
	 * OK maps to green and CRITICAL to red. Any other status keeps the color sent by the service.
	 */
	protected int getStatusColor(NetMonitorService.UsageStatus status, int statusColor)
	{
		switch (status)
		{
			case OK:
				statusColor = Color.GREEN;
				break;
			case CRITICAL:
				statusColor = Color.RED;
				break;
			default:
				break; // Keep the given color
		}

		return statusColor;
	} // getStatusColor()


	protected Bitmap createUsageBar(int percentUsed, int statusColor)
	{
		Bitmap usageBar = createProgressBarBitmap(60f, 7f, percentUsed, statusColor,
				Color.DKGRAY, Color.BLACK);

		return usageBar;
	} // createUsageBar()

	protected Bitmap createTimeBar(int timePercent, int statusColor)
	{
		return createProgressBarBitmap(60f, 3.5f, timePercent, statusColor, Color.DKGRAY, Color.BLACK);
	}

	/**
	 * Creates and returns a bar of width x height pixels (in dip, scaled to the
	 * device resolution) representing the percent value (0-100%), filled with
	 * fillColor, the rest in dark gray and with a black contour.
	 */
	protected static Bitmap createProgressBarBitmap(float width, float height, int percent, int fillColor,
			int backgroundColor, int borderColor)
	{
		float density;

		if (displayMetrics != null) density = displayMetrics.density;
		else
		{
			if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "displayMetrics is null => assume density=1.0");
			density = 1.0f;
		}
		// Sizes are given in dip. Without cached display metrics the density falls back to 1, so
		// bars are drawn at raw pixel size.
		int displayWidth = (int) (width * density);
		int displayHeight = (int) (height * density);
		if (percent < 0)
		{
			Log.w(TAG, String.format("createProgressBarBitmap: percent (%d) < 0 => use 0", percent));
			percent = 0;
		}
		// Percent is first clamped to 0..100 and then scaled to pixels, so filledWidthPx never
		// exceeds displayWidth. For example, width 60 dip at density 2 gives 120 px, and 50 % gives
		// floor(50 * 1.2) = 60 filled pixels.
		int filledWidthPx = (int) Math.floor(Math.min(percent, 100) * (displayWidth / 100d));

		// Pixels are laid out in rows of displayWidth + 1 (one extra border pixel per row), and
		// there is one extra bottom row. With 120 x 14 px this is 121 * 15 = 1815 entries.
		int[] pixels = new int[(displayWidth + 1) * (displayHeight + 1)];

		// Vars to keep track of indexes
		int startRow, midRow, endRow, endRow2;

		// Fill inside the bar
		endRow = 0;
		// Each pass writes one row. midRow is the row start, startRow ends the filled part, endRow
		// is the border pixel, and endRow2 is the start of the next row.
		for (int hi = 0; hi < displayHeight; hi++)
		{
			midRow = endRow;
			endRow = midRow + filledWidthPx;
			startRow = endRow;
			endRow = midRow + displayWidth;
			endRow2 = endRow + 1;

			Arrays.fill(pixels, midRow, startRow, fillColor); // Fill data used part
			Arrays.fill(pixels, startRow, endRow, Color.DKGRAY); // Fill the rest with dark gray
			pixels[endRow] = Color.BLACK; // Borderline

			endRow = endRow2;
		}
		midRow = endRow;
		endRow = midRow + displayWidth;
		endRow2 = endRow + 1;
		// This covers the whole last row, from its start up to and including its border pixel,
		// forming the bottom contour.
		Arrays.fill(pixels, midRow, endRow2, Color.BLACK); // Bottom contour


		// Create the bitmap from the pixel array
		Bitmap usageBar = Bitmap.createBitmap(displayWidth + 2, displayHeight + 2,
				Bitmap.Config.ARGB_8888);
		// The stride must equal the row length used above (displayWidth + 1). Only the top-left
		// (displayWidth + 1) x (displayHeight + 1) area of the bitmap is written.
		usageBar.setPixels(pixels, 0, displayWidth + 1, 0, 0, displayWidth + 1, displayHeight + 1);

		return usageBar;
	} // createProgressBarBitmap()


	/** Returns an array of all live instances of the widget */
	private int[] getWidgetIds(Context context)
	{
		AppWidgetManager wm = AppWidgetManager.getInstance(context);
		int[] ids = wm.getAppWidgetIds(componentName);
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG,
					String.format("%s: widget instance ids: [%s]", getClass().getSimpleName(), idsToString(ids)));

		return ids;
	}

	/** Returns a nice string from an array of widget ids */
	private static String idsToString(int[] ids)
	{
		// An empty id array gives an empty string.
		StringBuffer idsBuff = new StringBuffer();
		for (int id : ids)
		{
			if (idsBuff.length() > 0) idsBuff.append(", ");
			idsBuff.append(Integer.toString(id));
		}
		return idsBuff.toString();
	}

} // class G3DogWidgetProvider
