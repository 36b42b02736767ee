/*
 * Click handler that sends the user to a fixed web address through the platform's view-intent
 * handling.
 */
package net.cyronor.android.g3watchdog.report;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Dialog button that opens an offer link with an ACTION_VIEW intent, started from the stored
 * context.
 */
final class OfferLinkClickListener implements DialogInterface.OnClickListener {
    final UsageReportActivity activity;
    final Context context;

    OfferLinkClickListener(UsageReportActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The address is a constant; nothing from the activity, the settings or the dialog is
        // added to it.
        String str = "http://lookout.go2cloud.org/aff_c?offer_id=4&aff_id=YOUR_AFFILIATE_ID&aff_sub=ExampleDev&aff_sub2=3GWatchdog&aff_sub3=Lookout_Msg_1&source=Partner";
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
        // The intent carries no extra flags, and no exception from startActivity is caught here,
        // so any failure goes to the caller.
        context.startActivity(intent);
    }
}
