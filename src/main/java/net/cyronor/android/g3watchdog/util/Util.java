/*
 * Gathers static helpers used across the app: screen and density checks, custom dialogs and timed
 * toast-like dialogs, status-bar notifications, size and duration text, version comparison,
 * calendar arithmetic and locale-aware date formatting, the supported-locale list, SHA-1 hex
 * digests and small private-file I/O. Formatters are per-thread ThreadLocal instances built from
 * the shared currentLocale. setAppLocale rebuilds them for the calling thread and clears the
 * cached unit labels. Class loading sorts the launcher list and builds the supported locale tags
 * and their sorted display names, which findLocaleIndex and getLocaleTag then search. The toast,
 * hour-glass and handler fields each hold at most one live object.
 */
package net.cyronor.android.g3watchdog.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyronor.android.g3watchdog.AppConstants;
import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.sdcard.SdCardHelper;

public class Util {

    /**
     * UTC zone used by epochCalendar; utcTimeZone on the next line refers to the same object.
     */
    public static final TimeZone UTC= TimeZone.getTimeZone("UTC");
    public static final TimeZone utcTimeZone= UTC;

    /**
     * Calendar at instant 0 in UTC, built during class initialization; it needs UTC, which is
     * declared just above, so the order of these two fields matters.
     */
    public static final Calendar epochCalendar= calendarFromMillis(0, UTC);

    /**
     * Set once by the static block below to a constant local-time calendar; Calendar is mutable,
     * so a caller that changes it affects every later reader.
     */
    public static final Calendar baseCalendar;
    /**
     * Groups 1–3 are major, minor and revision, group 4 an optional '-' suffix and group 5 an
     * optional '_' suffix. parseVersion reads groups 1–4 only, so text after '_' never affects
     * ordering.
     */
    private static final Pattern versionPattern= Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(-.+)?(_.+)?");
    private static String[] localeTags= null;
    private static String[] localeDisplayNames= null;
    private static Map<String, String> displayNameToTag= null;
    /**
     * Only three weekdays are exposed: positions 0, 1 and 2 map to Saturday, Sunday and Monday.
     * getWeekdayNames, getWeekdayPosition and getWeekdayIndex all translate through this array.
     */
    private static int[] weekdayIndexes= new int[] { Calendar.SATURDAY, Calendar.SUNDAY, Calendar.MONDAY };
    private static String[] cachedLabels= null;

    static {
        baseCalendar= Calendar.getInstance();
        baseCalendar.set(2009, 5, 1, 0, 0);  // month is 0-based in calendar
    }

    /**
     * -1 means "not yet known". getFirstDayOfWeek fills it from the locale on first use unless
     * setFirstDayOfWeekCache stored a value earlier.
     */
    private static int firstDayOfWeekCache= -1;  // lazy-loaded
    /**
     * Captured when the class loads, before setAppLocale can call Locale.setDefault, so
     * getDefaultLocale keeps returning the VM's original default afterward.
     */
    private static Locale defaultLocale= Locale.getDefault();
    /**
     * Read by every ThreadLocal initialValue below, so a thread that first touches a formatter
     * after setAppLocale gets the new locale.
     */
    static Locale currentLocale= defaultLocale;

    /**
     * DateFormat and NumberFormat keep mutable state, so each thread gets its own instances. The
     * format methods reset the time zone on every call because it stays set on the per-thread
     * instance.
     */
    private static final ThreadLocal<DateFormat> shortDateFormat= new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);
        }
    };
    private static final ThreadLocal<DateFormat> mediumDateFormat= new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale);
        }
    };
    private static final ThreadLocal<DateFormat> longDateFormat= new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return DateFormat.getDateInstance(DateFormat.LONG, currentLocale);
        }
    };
    private static final ThreadLocal<DateFormat> fullDateFormat= new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return DateFormat.getDateInstance(DateFormat.FULL, currentLocale);
        }
    };
    private static final ThreadLocal<DateFormat> mediumDateLongTimeFormat= new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, currentLocale);
        }
    };
    private static final ThreadLocal<DateFormat> longDateLongTimeFormat= new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, currentLocale);
        }
    };
    private static final ThreadLocal<DateFormat> longDateShortTimeFormat= new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, currentLocale);
        }
    };
    private static final ThreadLocal<DateFormat> mediumDateMediumTimeFormat= new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, currentLocale);
        }
    };
    private static final ThreadLocal<DateFormat> shortDateShortTimeFormat= new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, currentLocale);
        }
    };
    /**
     * The ISO patterns use Locale.US so digits and separators do not change with the app locale.
     * parseIsoDateTime depends on this exact pattern.
     */
    private static final ThreadLocal<SimpleDateFormat> isoDateTimeFormat= new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        }
    };
    private static final ThreadLocal<SimpleDateFormat> isoDateFormat= new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };
    /**
     * The '#' in the pattern drops a zero decimal, so 1.0 prints as "1 KB" and 1.5 as "1.5 KB".
     */
    private static final ThreadLocal<NumberFormat> kbFormat= new ThreadLocal<NumberFormat>() {
        @Override protected NumberFormat initialValue() {
            return new DecimalFormat("0.# KB");
        }
    };
    private static final ThreadLocal<NumberFormat> mbFormat= new ThreadLocal<NumberFormat>() {
        @Override protected NumberFormat initialValue() {
            return new DecimalFormat("0.## MB");
        }
    };
    private static final ThreadLocal<NumberFormat> mbShortFormat= new ThreadLocal<NumberFormat>() {
        @Override protected NumberFormat initialValue() {
            return new DecimalFormat("0.# MB");
        }
    };
    private static final ThreadLocal<NumberFormat> gbFormat= new ThreadLocal<NumberFormat>() {
        @Override protected NumberFormat initialValue() {
            return new DecimalFormat("0.## GB");
        }
    };
    private static final ThreadLocal<NumberFormat> gbShortFormat= new ThreadLocal<NumberFormat>() {
        @Override protected NumberFormat initialValue() {
            return new DecimalFormat("0.# GB");
        }
    };
    private static final ThreadLocal<NumberFormat> numberFormat= new ThreadLocal<NumberFormat>() {
        @Override protected NumberFormat initialValue() {
            return NumberFormat.getNumberInstance(currentLocale);
        }
    };

    private static HourGlassDialog hourGlassDialog= null;
    private static Dialog toastDialog= null;
    private static String[] durationUnitsLong= null;
    private static String[] durationUnitsShort= null;

    /**
     * isCustomLauncher checks the home activity's task affinity against this list. The static
     * block below sorts it because Arrays.binarySearch needs sorted input.
     */
    private static final String[] launcherPackages= new String[] {
        "com.sec.android.app.twlauncher",
        "com.sec.android.app.launcher",
        "com.gtp.nextlauncher",
    };
    static {
        Arrays.sort(launcherPackages);  // needed by Arrays.binarySearch() in isCustomLauncher()
    }
    /**
     * Null until isCustomLauncher first runs; after that, the same answer is reused for the life
     * of the process.
     */
    private static Boolean homeCheckCache= null;

    /**
     * showToast creates this on the first thread that calls it, and that thread's looper then runs
     * every delayed dismissal.
     */
    private static Handler handler= null;

    static {
        // Static blocks run in textual order, so this runs after all the fields above are set.
        // Resetting the two display-name fields makes loadLocaleDisplayNames rebuild both the
        // sorted name list and the name-to-tag map from the freshly loaded tags.
        loadLocaleTags();
        localeDisplayNames= null;
        displayNameToTag= null;
        loadLocaleDisplayNames();
    }

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Stores a Calendar weekday constant chosen by the caller, so startOfWeek and isSameWeek stop
     * using the locale default.
     */
    public synchronized static void setFirstDayOfWeekCache(int firstDayOfWeek) {
        firstDayOfWeekCache= firstDayOfWeek;
    }

    public static boolean isQvgaDisplay(Context context) {
        Display display= ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // && binds tighter than ||, so this is true for a 240x320 portrait display or for any case
        // isLandscapeQvga accepts. Width and height are raw pixels of the default display.
        return isPortrait(context) && display.getWidth() == 240 && display.getHeight() == 320 || isLandscapeQvga(context);
    }

    public static boolean isLandscapeQvga(Context context) {
        Display display= ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return isLandscape(context) && display.getWidth() == 320 && display.getHeight() == 240;
    }

    private static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean isLandscape(Context context) {
        return getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density factor: with density 1.5, 10 dp gives 15 px. pxToDp
     * divides by the same factor to reverse it.
     */
    public static float dpToPx(Context context, float dpValue) {
        return dpValue * getDensity(context);
    }

    public static float pxToDp(Context context, float pxValue) {
        return pxValue/ getDensity(context);
    }

    /** Result is cached. False before SDK 14 or when the default home activity's task affinity
        is one of 'launcherPackages', true otherwise. */
    public static boolean isCustomLauncher(Context context) {
        // Below SDK 14 the result stays false and no query is made. From SDK 14 on it starts true
        // and becomes false only when the resolved default home activity has a task affinity found
        // in launcherPackages. If nothing resolves, it stays true.
        if (homeCheckCache == null) {
            boolean result= false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                result= true;
                PackageManager packageManager= context.getPackageManager();
                Intent homeIntent= new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                ResolveInfo resolveInfo= packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    result= !(resolveInfo.activityInfo.taskAffinity != null && Arrays.binarySearch(launcherPackages, resolveInfo.activityInfo.taskAffinity) >= 0);
                }
            }
            homeCheckCache= result;
        }
        return homeCheckCache;
    }

    /**
     * Shows the message in a dialog built from the toast layout and closes it after durationMs.
     * Synchronized with dismissToast so the single toastDialog field is replaced in one step.
     */
    public static synchronized void showToast(Context context, String message, long durationMs) {
        // new Handler() binds to the calling thread's looper and throws on a thread that has none;
        // in that case nothing is shown at all.
        if (handler == null) {
            try {
                handler= new Handler();
            } catch (Exception e) {
                return;
            }
        }
        // Only one toast dialog exists at a time: any earlier one is cancelled before the new one
        // is built.
        dismissToast();
        toastDialog= new Dialog(context);
        LayoutInflater inflater= toastDialog.getLayoutInflater();
        View toastLayout= inflater.inflate(R.layout.toast, null);
        ((TextView) toastLayout.findViewById(R.id.tvMessage)).setText(message);
        toastDialog.setContentView(toastLayout);
        // show() can throw when the context can no longer host a window. The field is then cleared
        // so dismissToast does not touch a dialog that never appeared, and a standard long toast
        // is tried instead.
        try {
            toastDialog.show();
        } catch (Exception e) {
            toastDialog= null;
            try {  // fall back to a regular toast
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
            }
            return;
        }
        // Drops pending dismissals from earlier toasts, so an older, shorter timer cannot close
        // this dialog before its own durationMs ends.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissToast();
            }
        }, durationMs);
    }

    public static void showToastResource(Context context, int resourceId, long durationMs) {
        showToast(context, context.getString(resourceId), durationMs);
    }

    /**
     * Cancel failures are swallowed, so the field is always cleared and the next showToast starts
     * fresh.
     */
    public synchronized static void dismissToast() {
        if (toastDialog != null) {
            try {
                toastDialog.cancel();
            } catch (Exception e) {
            }
            toastDialog= null;
        }
    }

    public static void showDialog(Context context, String message, Object... args) {
        showDialog(context, null, message, args);
    }

    /**
     * The listener goes on the single OK button and may be null. A null context makes the call do
     * nothing. 'message' is a String.format pattern for 'args'.
     */
    public static void showDialog(Context context, DialogInterface.OnClickListener onClickRetryListener, String message, Object... args) {
        if (context != null) {  // 'context' may be null
            showDialogWithIcon(context, R.drawable.app_icon, onClickRetryListener, message, args);
        }
    }

    /** @param args varargs of objects to be formatted with String.format() */
    private static void showDialogWithIcon(final Context context, int iconResourceId, DialogInterface.OnClickListener onClickRetryListener, String message, Object... args) {
        // Any failure while building or showing the dialog is logged at warning level and
        // swallowed, so callers never see an exception. This includes a format error in 'message'.
        try {
            AlertDialog.Builder builder= new AlertDialog.Builder(context)
                .setIcon(iconResourceId)
                .setTitle(R.string.appName)
                .setNeutralButton(android.R.string.ok, onClickRetryListener);
            builder.setMessage(String.format(message, args))
                .show();
        } catch (Exception e) {
            if (Log.isLoggable("3gw.Util", Log.WARN)) {
                Log.w("3gw.Util", String.format("_alertDialog(): failed to build AlertDialog: %s", e));
            }
        }
    }

    /** Shows 'message' as is (not a format pattern) under 'title'; throws if the dialog can't be shown. */
    public static void showAlertDialog(Context context, CharSequence title, String message) {
        new AlertDialog.Builder(context)
            .setIcon(R.drawable.app_icon)
            .setTitle(title)
            .setMessage(message)
            .setNeutralButton(android.R.string.ok, null)
            .show();
    }

    public static void showInfoDialog(final Context context, int messageResourceId, Object... args) {
        if (context != null) {
            // The resource text is formatted first by getString(id, args), then passed as the
            // argument of a "%s" pattern, so any '%' left in the result is not read as a format a
            // second time.
            String formattedMessage= context.getString(messageResourceId, args);
            Util.showDialogWithIcon(context, R.drawable.info, null, "%s", formattedMessage);
        }
    }

    public static void showWarningDialog(final Context context, DialogInterface.OnClickListener onClickRetryListener, String message, Object... args) {
        if (context != null) {
            showDialogWithIcon(context, R.drawable.warning, onClickRetryListener, message, args);
        }
    }

    public static void showInfoNotification(Context context, CharSequence title, CharSequence details) {
        // 'details' is parsed as HTML and shown by UtilDialogActivity when the notification is
        // tapped. A null title falls back to the generic info string.
        details= Html.fromHtml(details.toString());
        if (title == null) {
            title= context.getText(R.string.g3wInfo);
        }
        notifyWithDialogIntent(context, R.drawable.app_icon, title, context.getText(R.string.clickForDetails), details);
    }

    public static void showProblemNotification(Context context, CharSequence details) {
        details= Html.fromHtml(details.toString());
        // Uses the red icon and a constant problem title. It posts under the same notification id
        // as showInfoNotification and postAppNotification, so each of these replaces the last.
        notifyWithDialogIntent(context, R.drawable.app_icon_red, context.getText(R.string.g3wProblem), context.getText(R.string.clickForDetails), details);
    }

    private static void notifyWithDialogIntent(Context context, int iconResourceId, CharSequence title, CharSequence message, CharSequence details) {
        PendingIntent contentIntent= null;
        if (details != null) {
            // FLAG_CANCEL_CURRENT discards any existing PendingIntent with the same request code,
            // so the "text" extra always carries the latest details rather than those of an
            // earlier notification.
            Intent dialogIntent= new Intent(context, UtilDialogActivity.class);
            dialogIntent.putExtra("text", details);
            contentIntent= PendingIntent.getActivity(context, 0, dialogIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        postNotification(context, 1000, iconResourceId, null, title, message, contentIntent);
    }

    private static void postNotification(Context context, int notificationId, int iconResourceId, CharSequence ticker, CharSequence title, CharSequence message, PendingIntent contentIntent) {
        // A non-positive id means no icon was given, so the app icon is used.
        if (iconResourceId <= 0) {
            iconResourceId= R.drawable.app_icon;
        }
        Bitmap iconBitmap= null;
        // Decoding also tests that the resource is a usable image: if decoding throws or yields
        // null, no small icon is set.
        try {
            iconBitmap= BitmapFactory.decodeResource(context.getResources(), iconResourceId);
        } catch (Exception e) {
        }

        NotificationCompat.Builder notificationBuilder= new NotificationCompat.Builder(context);
        notificationBuilder.setOngoing(false);
        // 'message' must be non-null, because it is turned into a string and parsed as HTML here.
        notificationBuilder.setWhen(System.currentTimeMillis())
            .setTicker(ticker)
            .setContentTitle(title)
            .setContentText(Html.fromHtml(message.toString()))
            .setAutoCancel(true);
        if (iconBitmap != null) {
            notificationBuilder.setSmallIcon(iconResourceId);
            // Large icons are set only above SDK 13 (HONEYCOMB_MR2).
            if (SdkFlags.sdkInt > Build.VERSION_CODES.HONEYCOMB_MR2) {
                notificationBuilder.setLargeIcon(iconBitmap);
            }
        }
        // A content intent is always supplied. When the caller has none, an empty broadcast intent
        // is used, so a tap only auto-cancels the notification.
        notificationBuilder.setContentIntent(contentIntent != null ? contentIntent :
            PendingIntent.getBroadcast(context, 0, new Intent(), 0));

        Notification notification= notificationBuilder.build();
        NotificationManager notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    public static void postNotificationWithoutIntent(Context context, int notificationId, int iconResourceId, CharSequence ticker, CharSequence title, CharSequence message) {
        PendingIntent contentIntent= PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        postNotification(context, notificationId, iconResourceId, ticker, title, message, contentIntent);
    }

    public static void postAppNotification(Context context, CharSequence ticker, CharSequence title, CharSequence message) {
        postNotificationWithoutIntent(context, 1000, R.drawable.app_icon, ticker, title, message);
    }

    public static void showHourGlass(Context context) {
        // Only one hour-glass dialog is kept: further calls do nothing until dismissHourGlass
        // clears the field. create() shows the dialog immediately.
        if (hourGlassDialog == null) {
            hourGlassDialog= HourGlassDialog.create(context);
        }
    }

    public static void dismissHourGlass() {
        // Dismiss failures are swallowed so the field is always cleared and a later showHourGlass
        // can create a new dialog.
        if (hourGlassDialog != null) {
            try {
                hourGlassDialog.dismiss();
            } catch (Exception e) {
            }
            hourGlassDialog= null;
        }
    }

    public static String abbreviate(String s) {
        // Strings under 200 characters pass through unchanged. A 250-character string becomes its
        // first 200 characters plus "...", 203 in all.
        return s.length() < 200 ? s : s.substring(0, 200) + "...";
    }

    /** @param args Passed to String.format() */
    public static Spanned formatHtml(Context context, int messageResourceId, final Object... args) {
        // Uses String.format placeholders such as %s, while formatHtmlMessage below expects
        // MessageFormat placeholders such as {0}. Both parse the result as HTML.
        String s= context.getString(messageResourceId);
        return Html.fromHtml(String.format(s, args));
    }

    /** @param args Passed to MessageFormat.format() */
    public static Spanned formatHtmlMessage(Context context, int messageResourceId, final Object... args) {
        String s= context.getString(messageResourceId);
        return Html.fromHtml(MessageFormat.format(s, args));
    }

    /** @param args Passed to MessageFormat.format() */
    public static String formatProjection(Context context, final Object... args) {
        String s= context.getString(R.string.projection);
        return MessageFormat.format(s, args);
    }

    /** Convenience method. */
    public static String humanizeSize(long nBytes) {
        // Thresholds are powers of 1024: 512 gives "512 B", 1536 gives "1.5 KB", 1048576 gives "1
        // MB" and 3221225472 gives "3 GB". The sign is removed before formatting and added back,
        // so -2048 gives "-2 KB".
        final long K= 1024;
        boolean negative= nBytes < 0;
        long absBytes= negative ? -nBytes : nBytes;
        String size= absBytes < K ? String.format("%d B", absBytes)
                : absBytes < K*K ? kbFormat.get().format(1.0*absBytes/K)
                : absBytes < K*K*K ? mbFormat.get().format(1.0*absBytes/(K*K))
                : gbFormat.get().format(1.0*absBytes/(K*K*K));
        return negative ? "-" + size : size;
    }

    /** Convenience method. */
    public static String humanizeSizeShort(long nBytes) {
        // Same tiers as humanizeSize, but MB and GB keep one decimal instead of two. 1310720 bytes
        // is 1.25 MB, which humanizeSize prints as "1.25 MB" and this prints as "1.2 MB" under
        // DecimalFormat's half-even rounding.
        final long K= 1024;
        boolean negative= nBytes < 0;
        long absBytes= negative ? -nBytes : nBytes;
        String size= absBytes < K ? String.format("%d B", absBytes)
                : absBytes < K*K ? kbFormat.get().format(1.0*absBytes/K)
                : absBytes < K*K*K ? mbShortFormat.get().format(1.0*absBytes/(K*K))
                : gbShortFormat.get().format(1.0*absBytes/(K*K*K));
        return negative ? "-" + size : size;
    }

    /**
    * @param durationMs Duration in milliseconds.
    * @return String with the non-zero days, hours, minutes and seconds of input duration
    * (seconds are always shown when all other fields are zero).
    */
    public static String humanizeDuration(Context context, long durationMs) {
        // The units array is cached until setAppLocale clears it. Indexes 0 and 1 are singular and
        // plural days, 2 is hours, 3 is minutes and 4 is seconds.
        if (durationUnitsLong == null) {
            durationUnitsLong= context.getResources().getStringArray(R.array.durationUnits1);  // cache it
        }
        // Milliseconds below a whole second are dropped. 90061000 ms is 90061 s, which gives 1
        // day, 1 hour, 1 minute and 1 second. 3600000 ms gives only the hour part, followed by a
        // trailing space.
        long totalSeconds= durationMs/1000;
        int seconds= (int) (totalSeconds%60);
        int minutes= (int) ((totalSeconds/60)%60);
        int hours= (int) ((totalSeconds/3600)%24);
        int days= (int) ((totalSeconds/(3600*24)));
        StringBuffer duration= new StringBuffer();
        if (days > 0) {
            duration
                .append(days).append(" ").append(durationUnitsLong[days == 1 ? 0 : 1]).append(" ");
        }
        if (hours > 0) {
            duration
                .append(hours).append(" ").append(durationUnitsLong[2]).append(" ");
        }
        if (minutes > 0) {
            duration
                .append(minutes).append(" ").append(durationUnitsLong[3]).append(" ");
        }
        // The seconds part is forced when nothing else was appended, so 0 or 999 ms gives "0" plus
        // the seconds unit rather than an empty string.
        if (seconds > 0 || duration.length() == 0) {
            duration
                .append(seconds).append(" ").append(durationUnitsLong[4]);
        }
        return duration.toString();
    }

    /**
     * Returns the largest unit that reaches 1, with one decimal. The units array holds
     * singular/plural pairs: 0–1 days, 2–3 hours, 4–5 minutes, 6–7 seconds.
     */
    public static String humanizeDurationShort(Context context, long durationMs) {
        if (durationUnitsShort == null) {
            durationUnitsShort= context.getResources().getStringArray(R.array.durationUnits2);  // cache it
        }
        // English units are used if the resource array cannot be obtained; they keep the same
        // eight-entry layout.
        if (durationUnitsShort == null) {
            Log.w("3gw.Util", "humanizeDurationMsShort: Unable to load durationUnits2 resource (null) => English version taken");
            String[] englishDurationUnits= { "day", "days", "hour", "hours", "mn", "mn",
                                             "sec", "secs" };
            durationUnitsShort= englishDurationUnits;
        }
        long totalSeconds= durationMs/1000;
        float fDays= totalSeconds/(24*3600f);
        // 5400000 ms is 5400 s, or 0.0625 days, so this branch is skipped; the hours branch gives
        // 1.5 and returns "1.5" with the plural hour unit. 90000 s is about 1.04 days: it formats
        // as "1.0", trims to "1", and being below 1.05 takes the singular day unit.
        if (fDays >= 1) {  // x.y x day(s)
            return String.format("%s %s", trimDecimalZero(String.format("%.1f", fDays)), durationUnitsShort[fDays < 1.05 ? 0 : 1]);
        }
        totalSeconds%= 24*3600;  // keep remainder below one day
        float fHours= totalSeconds/3600f;
        if (fHours >= 1) {  // x.y x hour(s)
            return String.format("%s %s", trimDecimalZero(String.format("%.1f", fHours)), durationUnitsShort[fHours < 1.05 ? 2 : 3]);
        }
        totalSeconds%= 3600;  // keep remainder below one hour
        float fMinutes= totalSeconds/60f;
        if (fMinutes >= 1) {  // x.y x minute(s)
            return String.format("%s %s", trimDecimalZero(String.format("%.1f", fMinutes)), durationUnitsShort[fMinutes < 1.05 ? 4 : 5]);
        }
        totalSeconds%= 60;  // keep remainder below one minute
        // totalSeconds is a whole number, so the 1.05 check picks the singular unit for 0 and 1
        // seconds and the plural for 2 or more.
        return String.format("%d %s", totalSeconds, durationUnitsShort[totalSeconds < 1.05 ? 6 : 7]);
    }

    private static String trimDecimalZero(String decimal) {
        // String.format("%.1f") follows the default locale, which may use a comma, so both ".0"
        // and ",0" endings are removed: "3.0" becomes "3", while "2,5" stays.
        if (decimal.endsWith(".0") || decimal.endsWith(",0")) {
            return decimal.substring(0, decimal.length()-2);
        }
        return decimal;
    }

    public static String getAppVersion() {
        return AppConstants.defaultAppInfo.getVersion();
    }

    /** Compares 2 application versions (of the form <ma.mi.rs-suffix_xxx>):
        - major, minor, revision numbers are compared in this order
        - the '-' suffix is ignored, except if <expectingStrictFormatV0_9_4> is true, in which case
        it is compared too and a version without suffix is more recent than one with a
        dev/alpha/beta/rc suffix. */
    private static int compareVersions(String version1, String version2, boolean expectingStrictFormatV0_9_4) {
        // parseVersion turns both versions into equal-width strings, which are then compared
        // lexically. If either fails to match versionPattern, a LoggedException is thrown.
        return parseVersion(version1, expectingStrictFormatV0_9_4).compareTo(parseVersion(version2, expectingStrictFormatV0_9_4));
    }

    public static int compareVersionsStrict(String version1, String version2) {
        return compareVersions(version1, version2, true);
    }

    public static int compareVersionsIgnoringSuffix(String version1, String version2) {
        return compareVersions(version1, version2, false);
    }

    /** @param expectingStrictFormatV0_9_4 see documentation in compareVersions().
        Note: this method is called for comparison only, returned string should be considered
        internal and should not be used elsewhere.
        Implementation note: this method transforms versions so as they can be compared through
        String.compareTo(). */
    private static String parseVersion(String version, boolean expectingStrictFormatV0_9_4) {
        // matches() requires the whole string to fit, so leading text or a two-part version such
        // as "1.2" is rejected.
        Matcher matcher= versionPattern.matcher(version);
        if (!matcher.matches()) {
            throw new LoggedException("3gw.Util", "Can't parse version (%s)", version);
        }
        try {
            long major= Long.valueOf(matcher.group(1));
            long minor= Long.valueOf(matcher.group(2));
            long revision= Long.valueOf(matcher.group(3));
            String suffix;
            if (expectingStrictFormatV0_9_4) {
                // "-Z" so that String.compareTo() considers versions with no suffix as
                //      more recent than ones with suffix (e.g. 0.9.2 versus 0.9.2-beta1)
                suffix= matcher.group(4);
                if (suffix != null) {
                    // The replacements map prerelease words to letters ordered dev < alpha < beta
                    // < rc < no suffix ("-Z"). "1.2.3" becomes "001.002.003-Z" and "1.2.3-beta1"
                    // becomes "001.002.003-C1"; 'Z' sorts after 'C', so the release compares
                    // greater. A suffix without any of these words keeps its own text.
                    suffix= suffix.replace("dev", "A")
                        .replace("alpha", "B")
                        .replace("beta", "C")
                        .replace("rc", "D");
                } else {
                    suffix= "-Z";
                }
            } else {
                suffix= "";  // ignore prerelease stuff, except if in "strict V0.9.4 format"
            }
            // Zero-padding to three digits makes lexical order match numeric order up to 999 per
            // field. "1.10.0" becomes "001.010.000", which sorts after "001.009.000" for "1.9.0".
            String fixedFormatVersion= String.format("%03d.%03d.%03d%s", major, minor, revision, suffix);
            return fixedFormatVersion;
        } catch (NumberFormatException e) {
            throw new LoggedException(e, "3gw.Util", "Can't parse version (%s)", version);
        }
    }

    /** @return 00:00 AM of first day of month containing 'calendar' */
    private static Calendar startOfMonth(Calendar calendar) {
        // Works on the copy from startOfDay, so the caller's calendar is unchanged. isSameMonth
        // compares two such copies with Calendar.equals, which also needs matching time zones and
        // calendar settings.
        Calendar startOfMonth= startOfDay(calendar);
        startOfMonth.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
        return startOfMonth;
    }

    public static Calendar currentMonthStart() {
        return startOfMonth(Calendar.getInstance());
    }

    public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
        return startOfMonth(cal1).equals(startOfMonth(cal2));
    }

    /** Locale-dependent.
     *  @return 00:00 AM of first day of week containing 'calendar'. */
    private static Calendar startOfWeek(Calendar calendar) {
        // Counts the days back to the first weekday, never forward. With Monday (2) first,
        // Wednesday (4) gives 2-4 = -2, two days back. Sunday (1) gives 1, which is above 0 and
        // becomes 1-7 = -6, six days back.
        int dayOfWeek= calendar.get(Calendar.DAY_OF_WEEK);
        int daysToFirstDayOfWeek= getFirstDayOfWeek() - dayOfWeek;
        if (daysToFirstDayOfWeek > 0) {
            daysToFirstDayOfWeek-= 7;
        }
        Calendar startOfWeek= startOfDay(calendar);
        startOfWeek.add(Calendar.DAY_OF_MONTH, daysToFirstDayOfWeek);
        return startOfWeek;
    }

    public static Calendar currentWeekStart() {
        return startOfWeek(Calendar.getInstance());
    }

    public static boolean isSameWeek(Calendar cal1, Calendar cal2) {
        return startOfWeek(cal1).equals(startOfWeek(cal2));
    }

    /** Use sparingly (use getFirstDayOfWeek() instead). */
    public static int getLocaleFirstDayOfWeek() {
        // Reads Locale.getDefault(), which setAppLocale also updates. Denmark and Sweden are
        // forced to Monday whatever Calendar reports.
        Locale currentLocale= Locale.getDefault();
        int firstDayOfWeek= Calendar.getInstance(currentLocale).getFirstDayOfWeek();
        String country= currentLocale.getCountry();
        if (country.equals("DK") || country.equals("SE")) {  // Monday for Denmark and Sweden
            firstDayOfWeek= Calendar.MONDAY;
        }
        return firstDayOfWeek;
    }

    public static int getFirstDayOfWeek() {
        // When no value was stored, the locale default is computed once, cached and logged. Later
        // locale changes do not reset it.
        if (firstDayOfWeekCache == -1) {
            firstDayOfWeekCache= getLocaleFirstDayOfWeek();
            Log.e("3gw.Util", String.format("getFirstDayOfWeek: firstDayOfWeekCache unitialized => take default(%d) for current locale", firstDayOfWeekCache));
        }
        return firstDayOfWeekCache;
    }

    /** Returns 00:00 AM of day containing 'calendar'. */
    public static Calendar startOfDay(Calendar calendar) {
        // Clones before changing fields so the argument stays intact. The copy keeps the original
        // time zone, so midnight is taken in that zone.
        Calendar cal= (Calendar) calendar.clone();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Uses the default time zone. isSameDayMillis compares two such midnights, so two instants on
     * the same local date match even if they are hours apart.
     */
    public static long startOfDayMillis(long millis) {
        Calendar cal= Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return startOfDay(cal).getTimeInMillis();
    }

    public static Calendar getTodayStart() {
        return startOfDay(Calendar.getInstance(TimeZone.getDefault()));
    }

    public static long getTodayStartMillis() {
        return getTodayStart().getTimeInMillis();
    }

    /** Returns 00:00 AM _of next day_ starting from 'calendar'. */
    public static Calendar nextDayStart(Calendar calendar) {
        Calendar startOfDay= startOfDay(calendar);
        startOfDay.add(Calendar.DATE, 1);
        return startOfDay;
    }

    public static long nextDayStartMillis(long millis) {
        Calendar cal= Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // A lenient Calendar, which is the default, rolls hour 24 over to midnight of the next
        // day. This gives the same result as nextDayStart in the default time zone.
        cal.set(Calendar.HOUR_OF_DAY, 24);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long getTomorrowStartMillis() {
        return nextDayStart(Calendar.getInstance(TimeZone.getDefault())).getTimeInMillis();
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return isSameDayMillis(cal1.getTimeInMillis(), cal2.getTimeInMillis());
    }

    public static boolean isSameDayMillis(long millis1, long millis2) {
        return startOfDayMillis(millis1) == startOfDayMillis(millis2);
    }

    private static Calendar calendarFromMillis(long millis, TimeZone timeZone) {
        Calendar cal= Calendar.getInstance(timeZone);
        cal.setTimeInMillis(millis);
        return cal;
    }

    public static Calendar toCalendar(long millis) {
        return calendarFromMillis(millis, TimeZone.getDefault());
    }

    private synchronized static String formatShortDateTime(Calendar calendar) {
        // Each date-formatting method sets the calendar's time zone on the thread's formatter
        // before formatting, so output follows the calendar's zone rather than the default one.
        DateFormat dateFormat= shortDateShortTimeFormat.get();
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }

    public synchronized static String formatShortDateTimeMillis(long timeMs) {
        return formatShortDateTime(calendarFromMillis(timeMs, TimeZone.getDefault()));
    }

    public synchronized static String formatMediumDate(Calendar calendar) {
        DateFormat dateFormat= mediumDateFormat.get();
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }

    public synchronized static String formatMediumDateTime(Calendar calendar) {
        DateFormat dateFormat= mediumDateMediumTimeFormat.get();
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }

    public synchronized static String formatLongDate(Calendar calendar) {
        DateFormat dateFormat= longDateFormat.get();
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }

    public synchronized static String formatMediumDateLongTime(Calendar calendar) {
        DateFormat dateFormat= mediumDateLongTimeFormat.get();
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }

    public synchronized static String formatLongDateShortTime(Calendar calendar) {
        DateFormat dateFormat= longDateShortTimeFormat.get();
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }

    public static String formatDayMonthYear(Calendar cal) {
        // Android's pattern formatter follows the locale for the month abbreviation, while the
        // day-month-year order is constant.
        return (String) android.text.format.DateFormat.format("d MMM yyyy", cal);
    }

    public static String formatIsoDateTime(long millis, TimeZone timeZone) {
        SimpleDateFormat dateFormat= isoDateTimeFormat.get();
        // The thread's formatter keeps this zone until the next call sets another one.
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(millis);
    }

    public static String formatIsoDate(Calendar cal) {
        long millis= cal.getTimeInMillis();
        TimeZone timeZone= cal.getTimeZone();
        SimpleDateFormat dateFormat= isoDateFormat.get();
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(millis);
    }

    private static Date parseIsoDateTime(String dateTime, TimeZone timeZone) {
        SimpleDateFormat dateFormat= isoDateTimeFormat.get();
        dateFormat.setTimeZone(timeZone);
        // First tries the full pattern with milliseconds. If that fails, the input is treated as a
        // bare date and a midnight time part is appended, so a "yyyy-MM-dd" string parses as
        // midnight in 'timeZone'. Anything else throws LoggedException.
        try {
            return dateFormat.parse(dateTime);
        } catch (ParseException e) {
        }
        try {  // try again by assuming 'dateTime' is a date without a time part
            return dateFormat.parse(dateTime + "T00:00:00.000");
        } catch (ParseException e) {
        }
        throw new LoggedException(LoggedException.NO_TAG, "Invalid ISO8601 date ('%s')", dateTime);
    }

    public static Calendar parseIsoCalendar(String dateTime, TimeZone timeZone) {
        Date dateWithTime= parseIsoDateTime(dateTime, timeZone);
        // The instant is parsed in 'timeZone', but the returned calendar is in the default zone.
        // Field values such as the hour may therefore differ while the time in millis is the same.
        return calendarFromMillis(dateWithTime.getTime(), TimeZone.getDefault());
    }

    public static String arrayToString(Object[] array) {
        if (array == null) {
            return "null";
        }
        // Strips the surrounding brackets from Arrays.toString: {"a", "b"} gives "a, b" and an
        // empty array gives an empty string.
        String s= Arrays.toString(array);
        return s.substring(1, s.length()-1);
    }

    public static String listToString(List<?> list) {
        if (list == null) {
            return "null";
        }
        String s= list.toString();
        return s.substring(1, s.length()-1);
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter w= new StringWriter();
        // The PrintWriter writes into an in-memory buffer, so the returned string holds the whole
        // trace as printStackTrace prints it, causes included.
        PrintWriter pw= new PrintWriter(w, true);
        throwable.printStackTrace(pw);
        StringBuffer sb= w.getBuffer();
        return sb.toString();
    }

    private synchronized static String[] loadLocaleTags() {
        if (localeTags == null) {
            List<String> supportedLocaleTags= new ArrayList<String>();
            // Sorts the shared supportedLocales array in place, because the binarySearch below
            // needs sorted input.
            Arrays.sort(AppConstants.supportedLocales);
            Map<String, Object> processedLocaleTags= new HashMap<String, Object>();
            Locale[] locales= Locale.getAvailableLocales();
            List<Locale> moreLocales= new ArrayList<Locale>();
            // This locale goes first, ahead of the platform's available locales, so it is
            // considered even when the platform lacks it.
            moreLocales.add(new Locale("si", "LK"));  // extra locale
            for (Locale l : locales) {
                moreLocales.add(l);
            }
            // Each tag is checked once. processedLocaleTags only records tags already seen (its
            // values are null), so duplicates are skipped. Kept tags follow the order in which
            // they first appear.
            for (Locale l : moreLocales) {
                String tag= localeToTag(l);
                if (!processedLocaleTags.containsKey(tag)) {
                    if (Arrays.binarySearch(AppConstants.supportedLocales, tag) >= 0) {
                        supportedLocaleTags.add(tag);
                    }
                    processedLocaleTags.put(tag, null);
                }
            }
            localeTags= supportedLocaleTags.toArray(new String[supportedLocaleTags.size()]);
        }
        return localeTags;
    }

    /** Must be called at least once.
        Specialized for Chinese: "zh-CN" => "Chinese (China)". */
    public synchronized static String[] loadLocaleDisplayNames() {
        // Built once. The name list is sorted so findLocaleIndex can binary-search it, and
        // displayNameToTag maps each name back to its tag. If two tags share a display name, the
        // list keeps both entries and the map keeps the later tag.
        if (localeDisplayNames == null) {
            List<String> displayNames= new ArrayList<String>();
            displayNameToTag= new Hashtable<String, String>();
            String[] tags= loadLocaleTags();
            for (String tag : tags) {
                String displayName= localeDisplayName(tag);
                displayNames.add(displayName);
                displayNameToTag.put(displayName, tag);
            }
            Collections.sort(displayNames);
            localeDisplayNames= displayNames.toArray(new String[displayNames.size()]);
        }
        return localeDisplayNames;
    }

    /** Specialized for Chinese: "zh-CN" => "Chinese (China)". Returns -1 if locale is unknown. */
    public static int findLocaleIndex(String tag) {
        // Looks up the tag's display name in the sorted list. If it is absent, it retries with the
        // parenthesized country removed, so "Name (Country)" can match a plain "Name" entry. Any
        // negative binarySearch result becomes -1.
        String displayName= localeDisplayName(tag);
        int index= Arrays.binarySearch(localeDisplayNames, displayName);
        if (index < 0) {
            displayName= displayName.replaceAll("\\([^\\(]*\\)", "").trim();
            index= Arrays.binarySearch(localeDisplayNames, displayName);
        }
        if (index < 0) {
            index= -1;
        }
        return index;
    }

    public static String getLocaleTag(int index) {
        // 'index' must be a valid position in localeDisplayNames, such as a non-negative result of
        // findLocaleIndex; -1 throws ArrayIndexOutOfBoundsException.
        String localeName= localeDisplayNames[index];
        String localeTag= displayNameToTag.get(localeName);
        return localeTag;
    }

    private static String localeDisplayName(String localeTag) {
        Locale locale= tagToLocale(localeTag);
        // Language and country names are given in the locale's own language, and the first letter
        // is upper-cased by that locale's rules. The country is added only for tags longer than
        // two characters and only when the platform has a name for it.
        String displayName= locale.getDisplayLanguage(locale);
        displayName= displayName.substring(0, 1).toUpperCase(locale)+displayName.substring(1);
        if (localeTag.length() > 2) {
            String country= locale.getDisplayCountry(locale);
            if (country.length() > 0) {
                displayName= String.format("%s (%s)", displayName, country);
            }
        }
        // Hebrew locale
        if (localeTag.equals("he") || localeTag.equals("iw")) {
            displayName= String.format("%s (%s)", displayName, localeTag);
        }
        return displayName;
    }

    private static String localeToTag(Locale locale) {
        // Builds "language" or "language-COUNTRY". The country values HANS and HANT are rewritten
        // to CN and TW so they match the two-letter country form that tagToLocale expects.
        StringBuffer tag= new StringBuffer(locale.getLanguage());
        String country= locale.getCountry();
        if (country.length() > 0) {
            // Chinese ("zh"): "HANT" => "TW", "HANS" => "CN"
            if (country.equals("HANS")) {
                country= "CN";
            } else if (country.equals("HANT")) {
                country= "TW";
            }
            tag.append('-').append(country);
        }
        return tag.toString();
    }

    public static String getCurrentLocaleTag(Context context) {
        // If the configuration has no locale, falls back to the VM default and then to Locale.US,
        // logging the locale it assumed.
        Locale currentLocale= context.getResources().getConfiguration().locale;
        if (currentLocale == null) {  // just in case... it should never occur
            currentLocale= Locale.getDefault();  // use VM default
            if (currentLocale == null) {
                currentLocale= Locale.US;
            }
            Log.w("3gw.Util", String.format("Current locale is null => assume %s", currentLocale));
        }
        return localeToTag(currentLocale);
    }

    private static Locale tagToLocale(String localeTag) {
        // Accepts only "ll" or "ll-CC". The asserts run only when assertions are enabled;
        // otherwise a longer tag is still split at positions 2 and 3.
        int tagLength= localeTag.length();
        if (tagLength > 2) {
            assert localeTag.charAt(2) == '-';
            assert tagLength == 5;
            String language= localeTag.substring(0, 2);
            String country= localeTag.substring(3);
            return new Locale(language, country);
        }
        assert tagLength == 2;
        return new Locale(localeTag);
    }

    public static void setAppLocale(Context context, String localeTag) {
        Locale locale= tagToLocale(localeTag);
        // Changes the VM default, the resources configuration and currentLocale together, so later
        // getString calls, getLocaleFirstDayOfWeek and newly initialized formatters all see the
        // same locale.
        Locale.setDefault(locale);
        Resources resources= context.getResources();
        Configuration configuration= resources.getConfiguration();
        configuration.locale= locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        currentLocale= locale;

        // ThreadLocal.set replaces only the calling thread's instances; other threads keep any
        // formatter they have already built.
        shortDateFormat.set(DateFormat.getDateInstance(DateFormat.SHORT, currentLocale));
        mediumDateFormat.set(DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale));
        longDateFormat.set(DateFormat.getDateInstance(DateFormat.LONG, currentLocale));
        fullDateFormat.set(DateFormat.getDateInstance(DateFormat.FULL, currentLocale));
        mediumDateLongTimeFormat.set(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, currentLocale));
        longDateLongTimeFormat.set(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, currentLocale));
        longDateShortTimeFormat.set(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, currentLocale));
        mediumDateMediumTimeFormat.set(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, currentLocale));
        shortDateShortTimeFormat.set(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, currentLocale));
        numberFormat.set(NumberFormat.getNumberInstance(currentLocale));

        // Cleared so the next humanizeDuration and humanizeDurationShort calls reload their unit
        // arrays in the new language.
        cachedLabels= null;
        durationUnitsLong= null;
        durationUnitsShort= null;
    }

    public static String[] getWeekdayNames() {
        Locale locale= getCurrentLocale();
        DateFormatSymbols formatSymbols= new DateFormatSymbols(locale);
        // getWeekdays() is indexed by Calendar constants (SUNDAY = 1 to SATURDAY = 7, index 0
        // unused), so weekdayIndexes can be used directly. The result holds three names, ordered
        // Saturday, Sunday, Monday.
        String[] dayNames= formatSymbols.getWeekdays();
        String[] days= new String[weekdayIndexes.length];
        for (int i= 0; i < weekdayIndexes.length; i++) {
            days[i]= dayNames[weekdayIndexes[i]];
        }
        return days;
    }

    public static int getWeekdayPosition(int weekdayIndex) {
        // Reverse of getWeekdayIndex: Calendar.SUNDAY gives 1, and any weekday not in
        // weekdayIndexes gives -1.
        for (int i= 0; i < weekdayIndexes.length; i++) {
            if (weekdayIndex == weekdayIndexes[i]) {
                return i;
            }
        }
        return -1;
    }

    public static int getWeekdayIndex(int weekdayPosition) {
        // Positions outside 0–2 throw ArrayIndexOutOfBoundsException.
        return weekdayIndexes[weekdayPosition];
    }

    /** SHA-1 digest of 'clearText' (UTF-8) followed by 'salt'. */
    private static byte[] sha1Digest(String clearText, String salt) {
        // Both strings feed one digest in order, text first and salt second, so swapping them
        // changes the hash. Any failure, such as a missing SHA-1 provider, becomes a
        // LoggedException.
        try {
            MessageDigest digestMessage= MessageDigest.getInstance("SHA-1");
            digestMessage.update(clearText.getBytes("UTF-8"));
            digestMessage.update(salt.getBytes());
            return digestMessage.digest();
        } catch (Exception e) {
            throw new LoggedException(e, "3gw.Util", "Can't calculate digest");
        }
    }

    private static final char[] hexDigits= "0123456789ABCDEF".toCharArray();

    /** Convenience method.
        Each digest byte is transformed in 2 hex letters (nibbles)
        so the hex string is twice the byte-array size. */
    public static String sha1Hex(String clearText, String salt) {
        // Splits each byte into its high and low 4-bit halves. The & 0xFF turns a negative byte
        // such as -1 into 255, which maps to "FF", while 0x3C maps to "3C". SHA-1 gives 20 bytes,
        // so the result has 40 uppercase hex characters.
        byte[] digestedByte= sha1Digest(clearText, salt);
        char[] digestedChar= new char[digestedByte.length*2];
        for (int i= 0; i < digestedByte.length; i++) {
            int b= digestedByte[i] & 0xFF;  // use positive value
            digestedChar[i*2]= hexDigits[b >>> 4];
            digestedChar[i*2+1]= hexDigits[b & 0x0F];
        }
        String digest= new String(digestedChar);  // assert 'digest' size == 40
        return digest;
    }

    public static File getPrivateDir(Context context) {
        File dir;
        // Dev builds keep private files in a "private" folder on the SD card, created on first
        // use. mkdir creates only that last level, so the SD card directory itself must already
        // exist, or LoggedException is thrown. Other builds use the app's internal files
        // directory.
        if (AppConstants.isDevBuild) {
            dir= new File(SdCardHelper.getSdCardDir(context), "private");
            if (!dir.exists()) {
                boolean created= dir.mkdir();
                if (!created) {
                    throw new LoggedException("3gw.Util",
                        context.getString(R.string.cannotCreatePrivateDir));
                }
            }
        } else {
            dir= context.getFilesDir();
        }
        return dir;
    }

    /** Some file shouldn't be accessed from outside the app and should be private. */
    public static File getPrivateFile(Context context, String name) {
        return new File(getPrivateDir(context), name);
    }

    /** Some file shouldn't be accessed from outside the app and should be private. */
    public static boolean writePrivateFile(Context context, String filename, String text) {
        // Overwrites the file because append is false. Returns false when opening, writing or
        // closing fails.
        File file= getPrivateFile(context, filename);
        boolean written= writeFile(file, text, false);
        return written;
    }

    public static String readPrivateFile(Context context, String filename) {
        // Returns null when the file is missing or cannot be read.
        File file= getPrivateFile(context, filename);
        return readTextFile(file.getAbsolutePath());
    }

    private static String readTextFile(String filepath) {
        BufferedReader reader= null;
        String text= null;
        try {
            // Each line read gets "\n" appended, so line endings become "\n" and a final newline
            // is added even if the file had none. Returns null if opening or reading fails, or if
            // closing throws.
            reader= new BufferedReader(new FileReader(filepath));
            StringBuilder s= new StringBuilder();
            String line;
            while ((line= reader.readLine()) != null) {
                s.append(line).append("\n");
            }
            text= s.toString();
        } catch (Exception e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e2) {
                return null;
            }
        }
        return text;
    }

    public static String readFile(File file) {
        return readTextFile(file.getAbsolutePath());
    }

    private static boolean writeTextFile(String filepath, String text, boolean append) {
        BufferedWriter writer= null;
        try {
            // The return true in the try still passes through finally: if close() throws, the
            // return false there replaces it. So true means the text was written and then flushed
            // by a successful close.
            writer= new BufferedWriter(new FileWriter(filepath, append));
            writer.write(text);
            return true;
        } catch (Exception e) {
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e2) {
                return false;
            }
        }
        return false;
    }

    public static boolean writeFile(File file, String text, boolean append) {
        return writeTextFile(file.getAbsolutePath(), text, append);
    }

    public static void deleteRecursively(File dir){
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion. Children are deleted before their parent so the directory is empty when its
        // turn comes. Results of delete are ignored.
        File[] files= dir.listFiles();
        if (files != null) {
            for (File file: files) {
                deleteRecursively(file);
            }
        }
        dir.delete();
    }

    /**
     * Indeterminate progress dialog styled by R.style.hourGlass. It is made only through create(),
     * which also shows it, and Util's hourGlassDialog field holds it until dismissHourGlass.
     */
    private final static class HourGlassDialog extends Dialog {

        private HourGlassDialog(Context context) {
            super(context, R.style.hourGlass);

        }

        public static HourGlassDialog create(Context context) {
            HourGlassDialog dialog= new HourGlassDialog(context);
            ProgressBar progressBar= new ProgressBar(context);
            progressBar.setIndeterminate(true);
            dialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.show();
            return dialog;
        }

    }

}
