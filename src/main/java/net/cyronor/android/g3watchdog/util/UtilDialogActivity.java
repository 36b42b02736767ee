/*
 * Shows the "text" extra of the launching intent in a dialog layout, and closes when the OK button
 * is pressed.
 */
package net.cyronor.android.g3watchdog.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.cyronor.android.g3watchdog.R;

/**
 * Utility reusable dialog activity.
 */
public class UtilDialogActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get parameter
		Intent intent = getIntent();
		// Read as a CharSequence rather than a String, so any styling spans in the text reach the
		// TextView.
		final CharSequence text = intent.getCharSequenceExtra("text");
		if (text == null) {
			finish();
		}

		// Setup content view
		setContentView(R.layout.util_notif_dialog);

		// Init
		((TextView) findViewById(R.id.tvText)).setText(text);

		// Setup button listener
		Button bOk = (Button) findViewById(R.id.bOk);
		bOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set before closing.
				finish();
			}
		});
	}
}
