/*
 * Configures the large usage widget on top of G3DogWidgetProvider: it picks the big layout and its
 * click target, sets the status colors and draws the usage and time bars for this layout. A new
 * object copies the displayed texts, status, color and flags from the previous instance kept in a
 * static field, so state carries over between provider objects.
 */
package net.cyronor.android.g3watchdog.widget;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.service.NetMonitorService.UsageStatus;

public class G3DogWidgetBigProvider extends G3DogWidgetProvider {

	private static G3DogWidgetBigProvider instance = null;
	
	
	public G3DogWidgetBigProvider() {
		if (Log.isLoggable("3gw.WidgetBigProvider", Log.VERBOSE)) {
			Log.v("3gw.WidgetBigProvider", "Constructor called");
		}
		// The first instance starts with "..." placeholders, an UNDETERMINED status and no forced
		// refresh.
		if (null==instance) {
			percentUsedStr = "...";
			dataUsedStr = "...";
			status = UsageStatus.UNDETERMINED;
			statusColor = 0;
			roaming = false;
			forceRefresh = false;
		}
		else {  // reuse the state of the previous instance
			percentUsedStr = instance.percentUsedStr;
			dataUsedStr = instance.dataUsedStr;
			status = instance.status;
			statusColor = instance.statusColor;
			roaming = instance.roaming;
			forceRefresh = instance.forceRefresh;
		}
		this.layoutId = R.layout.widget_big;
		this.clickViewId = R.id.widget_big;
		componentName = new ComponentName(
				"net.cyronor.android.g3watchdog", getClass().getName());
		// Keep a reference to the current instance so that later instances can reuse its state:
		instance = this;
	}

	
	@Override
	protected final int adjustStatusColor(final UsageStatus status, int statusColor) {
		switch (status) {
		case WARNING:
			statusColor = -1073906;  // 0xFFEF9D0E
			break;
		}
		return statusColor;
	}

	
	@Override
	protected final int getStatusColor(final UsageStatus status, final int statusColor) {
		int color = -15156715;  // 0xFF19DF15
		switch (status) {
		case WARNING:
			color =  -1073906;  // 0xFFEF9D0E
			break;
		case CRITICAL:
			color =  -49345;  // 0xFFFF3F3F
			break;
		}
		return color;
	}


	@Override
	protected final Bitmap createUsageBar(final int barWidthPercent, final int statusColor) {
		return createProgressBarBitmap(100f, 10f, barWidthPercent, statusColor, Color.DKGRAY, Color.BLACK);
	}


	@Override
	protected final Bitmap createTimeBar(final int barWidthPercent, final int statusColor) {
		return createProgressBarBitmap(100f, 4.5f, barWidthPercent, statusColor, Color.DKGRAY, Color.BLACK);
	}


}
