/*
 * Static helpers for an Android app: locale-aware date and number formatting, byte-size and
 * version-name strings, calendar period starts, screen and home-launcher checks, and dialogs,
 * toasts, a busy indicator and status-bar notifications. Formatting depends on the shared
 * currentLocale. The per-thread formatters read it when a thread first uses them, and
 * onLocaleChanged (directly, or through onLanguageChanged and setLocaleForApp) swaps them for the
 * calling thread. Week calculations read firstDayOfWeekCache, which onFirstDayOfWeekChanged sets
 * and getFirstDayOfWeek fills from the default locale if it is still unset. The language tables
 * are built once by the static block at the end of the class, and the lookup methods rely on them.
 */
package net.cyronor.android.g3watchdog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyronor.android.g3watchdog.compatibility.Compat;
import net.cyronor.android.g3watchdog.error.G3WatchdogException;

public class Util {
    private static final String TAG = "3gw.Util";

    /**
     * Accepts three dot-separated numbers with an optional suffix that starts with '-', such as
     * "2.10.3" or "2.10.3-beta1". Group 4 keeps the leading dash.
     */
    private static Pattern RE_VERSION_NAME = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(-.+)?");

    /**
     * Codes are in the form produced by getLanguageCodeForLocale: either a bare language, or a
     * language and an upper-case country joined by '-'. getSupportedLanguageCodes sorts this array
     * in place before binary-searching it.
     */
    private static String[] G3W_SUPPORTED_LANGUAGES =
            {"bg", "ca", "cs", "da", "de", "el-GR", "en", "es", "fr", "he", "hi", "hr", "hu", "in", "it",
                    "iw", "ja", "ko", "lt", "lv", "mr", "nb", "nl", "pl", "pt-BR", "pt-PT", "ro", "ru",
                    "sk", "sl", "sr", "sv", "tr", "zh-CN", "zh-TW"};

    private static String[] supportedLanguages = null;

    private static String[] languageNames = null;

    /**
     * Maps each display name from getSupportedLanguageNames back to its code. It stays null until
     * that method has run, which the closing static block makes sure of.
     */
    private static Map<String, String> langNameToCodeMap = null;

    /**
     * Indexed directly by Calendar day constants (SUNDAY=1 to SATURDAY=7), as returned by
     * DateFormatSymbols.getWeekdays. It is cleared on locale change so the names are rebuilt in
     * the new language.
     */
    private static String[] weekdayNames = null;

    /**
     * Holds a Calendar day constant once onFirstDayOfWeekChanged or getFirstDayOfWeek has set it.
     */
    private static int firstDayOfWeekCache = -1; // Invalid code

    /**
     * Read by every ThreadLocal initialValue below, so a thread that formats for the first time
     * gets formatters for whatever locale this holds at that moment.
     */
    static Locale currentLocale = Locale.getDefault();

    /**
     * DateFormat instances are not safe to share between threads, so each thread lazily builds its
     * own copy on its first get().
     */
    private static final ThreadLocal<DateFormat> dateFormatShort = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);
        }
    };

    private static final ThreadLocal<DateFormat> dateFormatMedium = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale);
        }
    };

    private static final ThreadLocal<DateFormat> dateFormatLong = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return DateFormat.getDateInstance(DateFormat.LONG, currentLocale);
        }
    };

    private static final ThreadLocal<DateFormat> dateFormatFull = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return DateFormat.getDateInstance(DateFormat.FULL, currentLocale);
        }
    };

    private static final ThreadLocal<DateFormat> dateTimeFormatMedium = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, currentLocale);
        }
    };

    private static final ThreadLocal<DateFormat> dateTimeFormatShort = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, currentLocale);
        }
    };

    // Use ThreadLocal for thread-safe formatters
    private static final ThreadLocal<NumberFormat> KB_FORMATTER = new ThreadLocal<NumberFormat>() {
        @Override
        protected NumberFormat initialValue() {
            // "0.#" keeps at most one decimal and drops a trailing zero. For example, 2.0 gives "2
            // KB" and 1.4648 gives "1.5 KB". The symbols come from the default locale at the time
            // the instance is created.
            return new DecimalFormat("0.# KB");
        }
    };

    private static final ThreadLocal<NumberFormat> MB_FORMATTER = new ThreadLocal<NumberFormat>() {
        @Override
        protected NumberFormat initialValue() {
            // Two decimals at most: 1.33514 gives "1.34 MB", and 5.0 gives "5 MB".
            return new DecimalFormat("0.## MB");
        }
    };

    private static final ThreadLocal<NumberFormat> MB_FORMATTER_SHORT = new ThreadLocal<NumberFormat>() {
        @Override
        protected NumberFormat initialValue() {
            return new DecimalFormat("0.# MB");
        }
    };

    private static final ThreadLocal<NumberFormat> GB_FORMATTER = new ThreadLocal<NumberFormat>() {
        @Override
        protected NumberFormat initialValue() {
            return new DecimalFormat("0.## GB");
        }
    };

    private static final ThreadLocal<NumberFormat> GB_FORMATTER_SHORT = new ThreadLocal<NumberFormat>() {
        @Override
        protected NumberFormat initialValue() {
            return new DecimalFormat("0.# GB");
        }
    };

    // Locale-dependent number parser
    private static final ThreadLocal<NumberFormat> numberFormat = new ThreadLocal<NumberFormat>() {
        @Override
        protected NumberFormat initialValue() {
            return NumberFormat.getNumberInstance(currentLocale);
        }
    };

    public static synchronized void onFirstDayOfWeekChanged(int newFirstDayOfWeek) {
        Util.firstDayOfWeekCache = newFirstDayOfWeek;
    }

    /**
     * The ThreadLocal set() calls replace the formatters of the calling thread only. A thread that
     * has not formatted yet picks up the new currentLocale on its first use, but any other thread
     * that already holds formatters keeps them. Call this on the thread that does the formatting.
     */
    public static void onLocaleChanged(Locale newLocale) {
        currentLocale = newLocale;
        dateFormatShort.set(DateFormat.getDateInstance(DateFormat.SHORT, currentLocale));
        dateFormatMedium.set(DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale));
        dateFormatLong.set(DateFormat.getDateInstance(DateFormat.LONG, currentLocale));
        dateFormatFull.set(DateFormat.getDateInstance(DateFormat.FULL, currentLocale));
        dateTimeFormatMedium.set(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                currentLocale));
        dateTimeFormatShort.set(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, currentLocale));
        numberFormat.set(NumberFormat.getNumberInstance(currentLocale));
        // getFirstDayOfWeekName rebuilds the names from currentLocale on its next call.
        weekdayNames = null;// lazily initialized
    }

    public static void onLanguageChanged(String newLanguageCode) {
        // Expects a code in the form "xx" or "xx-YY"; see getLocaleForLanguageCode.
        onLocaleChanged(getLocaleForLanguageCode(newLanguageCode));
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting is read as 0, which means off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static boolean isScreenInQvga(Context context) {
        return isScreenInQvgaPortrait(context) || isScreenInQvgaLandscape(context);
    }

    public static boolean isScreenInQvgaPortrait(Context context) {
        Display display = getDisplay(context);
        // Requires both the configured orientation and the exact pixel size of the default display
        // to agree. A 240x320 display that reports landscape is caught only by the landscape
        // check, with its size swapped.
        return isScreenInPortraitMode(context) && display.getWidth() == 240 && display.getHeight() == 320;
    }

    public static boolean isScreenInQvgaLandscape(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return isScreenInLandscapeMode(context) && display.getWidth() == 320 && display.getHeight() == 240;
    }

    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean isScreenInLandscapeMode(Context context) {
        return getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isScreenInPortraitMode(Context context) {
        return getScreenOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
    }

    public static float getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float dipsToPixels(Context context, float dips) {
        // Scales by the display density factor: at density 1.5, 10 dips give 15 pixels.
        // pixelsToDips below does the reverse.
        return dips * getDisplayDensity(context);
    }

    public static float pixelsToDips(Context context, float pixels) {
        return pixels / getDisplayDensity(context);
    }

    /**
     * Package names compared against the home activity's task affinity. They are sorted in the
     * static block that follows, because hasForcedMarginsAroundWidgets looks them up with a binary
     * search.
     */
    private static String[] REBEL_LAUNCHERS = new String[] {"com.sec.android.app.twlauncher",
            "com.sec.android.app.launcher", "com.gtp.nextlauncher"};

    static {
        Arrays.sort(REBEL_LAUNCHERS);
    }

    private static Boolean hasForcedWidgetMargins = null;

    /**
     * The answer is computed once per process and cached in hasForcedWidgetMargins. A change of
     * default home app later on is not seen until the process restarts.
     */
    public static boolean hasForcedMarginsAroundWidgets(Context context) {
        if (hasForcedWidgetMargins == null) {
            // Below API level 14 the result is always false, and no launcher lookup is made.
            if (Compat.getSdkInt() < 14) {
                hasForcedWidgetMargins = false;
            } else {
                PackageManager pm = context.getPackageManager();
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                ResolveInfo info = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
                // Each branch that cannot identify the default home activity (no resolve result,
                // no activity info, no task affinity) falls back to true.
                if (info == null) {
                    hasForcedWidgetMargins = true;
                } else {
                    ActivityInfo activityInfo = info.activityInfo;
                    if (activityInfo == null) {
                        hasForcedWidgetMargins = true;
                    } else {
                        String taskAffinity = activityInfo.taskAffinity;
                        if (taskAffinity == null) {
                            hasForcedWidgetMargins = true;
                        } else {
                            // binarySearch returns a negative value when the affinity is absent,
                            // so only the listed launchers give false.
                            hasForcedWidgetMargins = Arrays.binarySearch(REBEL_LAUNCHERS, taskAffinity) < 0;
                        }
                    }
                }
            }
        }
        return hasForcedWidgetMargins;
    }

    // ----------------------------------------------------------------

    private static Dialog currentToast = null;

    /**
     * Created on the first toast call, and bound to the Looper of the thread that made that call.
     * Later toasts post their dismiss timers to that same Looper.
     */
    private static Handler handler = null;

    /**
     * Shows the message in a custom Dialog, inflated from R.layout.toast, rather than a platform
     * Toast, and schedules it to close after durationMs. Only one such dialog is shown at a time.
     */
    public static synchronized void toast(Context context, String message, long durationMs) {
        if (handler == null) {
            try {
                // new Handler() throws on a thread without a Looper. In that case the method
                // returns without showing anything, and handler stays null so a later call tries
                // again.
                handler = new Handler();
            } catch (Exception e) {
                return;
            }
        }
        // Closes any toast that is still visible before the new one replaces it.
        cancelToast();
        currentToast = new Dialog(context);
        View layout = currentToast.getLayoutInflater().inflate(R.layout.toast, null);
        TextView tvMessage = (TextView) layout.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        currentToast.setContentView(layout);
        currentToast.show();
        // The timer compares identity against this captured dialog. If a newer toast replaced it
        // before the delay ran out, that newer toast is left alone.
        final Dialog shownToast = currentToast;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor that the static synchronized methods use, so currentToast
                // cannot change between the check and the cancel.
                synchronized (Util.class) {
                    if (currentToast == shownToast) {
                        cancelToast();
                    }
                }
            }
        }, durationMs);
    }

    public static void toast(Context context, int messageRes, long durationMs) {
        toast(context, context.getString(messageRes), durationMs);
    }

    /**
     * Safe to call when nothing is shown. The error from a dialog that is no longer attached to a
     * window is ignored.
     */
    public static synchronized void cancelToast() {
        if (currentToast != null) {
            try {
                currentToast.cancel();
            } catch (Exception e) {
                // The dialog may no longer be attached to a window
            }
            // Cleared even when cancel() threw, so a broken dialog is never cancelled twice.
            currentToast = null;
        }
    }

    // ----------------------------------------------------------------

    public static void alert(Context context, String msg, Object... args) {
        alert(context, null, msg, args);
    }

    /**
     * Shows nothing when context is null. msg is used as a String.format pattern, so a literal '%'
     * in it must be written as "%%". The listener may be null, in which case the OK button only
     * closes the dialog.
     */
    public static void alert(Context context, DialogInterface.OnClickListener listener, String msg, Object... args) {
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setIcon(R.drawable.app_icon)
                    .setTitle(R.string.appName)
                    .setNeutralButton(android.R.string.ok, listener)
                    .setMessage(String.format(msg, args))
                    .show();
        }
    }

    public static void alert(Context context, int msgResId, Object... args) {
        // getString has already substituted args, so the text goes on as the only argument of a
        // plain "%s" format.
        alert(context, "%s", context.getString(msgResId, args));
    }

    public static void alert(Context context, DialogInterface.OnClickListener listener, int msgResId, Object... args) {
        alert(context, listener, "%s", context.getString(msgResId, args));
    }

    // ----------------------------------------------------------------

    public static void info(Context context, String msg, Object... args) {
        info(context, null, msg, args);
    }

    public static void info(Context context, DialogInterface.OnClickListener listener, String msg, Object... args) {
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setIcon(R.drawable.info)
                    .setTitle(R.string.appName)
                    .setNeutralButton(android.R.string.ok, listener)
                    .setMessage(String.format(msg, args))
                    .show();
        }
    }

    public static void info(Context context, int msgResId, Object... args) {
        // As with the alert overloads, args are substituted by getString, and the result passes
        // through "%s" so that any '%' it contains is kept as is.
        info(context, "%s", context.getString(msgResId, args));
    }

    public static void info(Context context, DialogInterface.OnClickListener listener, int msgResId, Object... args) {
        info(context, listener, "%s", context.getString(msgResId, args));
    }

    // ----------------------------------------------------------------

    public static void warning(Context context, String msg, Object... args) {
        warning(context, null, msg, args);
    }

    public static void warning(Context context, DialogInterface.OnClickListener listener, String msg, Object... args) {
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setIcon(R.drawable.warning)
                    .setTitle(R.string.appName)
                    .setNeutralButton(android.R.string.ok, listener)
                    .setMessage(String.format(msg, args))
                    .show();
        }
    }

    public static void warning(Context context, int msgResId, Object... args) {
        // Same as the resource-based info overload, with the warning icon.
        warning(context, "%s", context.getString(msgResId, args));
    }

    public static void warning(Context context, DialogInterface.OnClickListener listener, int msgResId, Object... args) {
        warning(context, listener, "%s", context.getString(msgResId, args));
    }

    // ----------------------------------------------------------------

    public static void notifyUserInStatusBar(Context context, int notifId, int icon,
            CharSequence tickerText, CharSequence contentTitle, CharSequence contentText) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_AUTO_CANCEL removes the notification from the status bar when the user taps it.
        Notification notif = new Notification(icon, tickerText, System.currentTimeMillis());
        // Dismiss the notification when clicked
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent notifIntent = new Intent();
        // The content intent is an empty broadcast, with request code 0 and no flags, so tapping
        // the notification only dismisses it.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                0, notifIntent, 0);
        notif.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        nm.notify(notifId, notif);
    }

    public static void notifyUserInStatusBar(Context context,
            CharSequence tickerText, CharSequence contentTitle, CharSequence contentText) {
        // Every call through this overload uses id 1000, so each new notification replaces the
        // previous one from this overload instead of stacking.
        notifyUserInStatusBar(context, 1000, R.drawable.app_icon, tickerText, contentTitle, contentText);
    }

    // ----------------------------------------------------------------

    private static Hourglass hourglass = null;

    /**
     * Only one indicator exists at a time. A second call while one is shown does nothing, and
     * calls are not counted, so a single hideHourglass closes it no matter how many show calls
     * came before.
     */
    public static void showHourglass(Context context) {
        if (hourglass == null) {
            hourglass = Hourglass.show(context);
        }
    }

    public static void hideHourglass() {
        if (hourglass != null) {
            // Dismisses the dialog and clears the reference, so the next showHourglass creates a
            // fresh one.
            hourglass.dismiss();
            hourglass = null;
        }
    }

    private static class Hourglass extends Dialog {
        public Hourglass(Context context) {
            super(context, R.style.hourGlass);
        }

        /**
         * Builds a dialog styled with R.style.hourGlass whose only content is an indeterminate
         * spinner sized to wrap its content, then shows it at once.
         */
        public static Hourglass show(Context context) {
            Hourglass dialog = new Hourglass(context);
            ProgressBar progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            dialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.show();
            return dialog;
        }
    }

    // ----------------------------------------------------------------

    public static Spanned formatStyledTextResource(Context context, int resourceId, Object... formatArgs) {
        // Arguments are inserted before the HTML is parsed, so any markup inside an argument
        // string is interpreted too.
        String s = String.format(context.getString(resourceId), formatArgs);
        return Html.fromHtml(s);
    }

    public static Spanned formatStyledTextResourceWithNumberedParams(Context context, int resourceId, Object... formatArgs) {
        // MessageFormat uses numbered placeholders such as {0} and {1}, and treats single quotes
        // as quoting characters, so a literal apostrophe in the resource must be written as two.
        String s = MessageFormat.format(context.getString(resourceId), formatArgs);
        return Html.fromHtml(s);
    }

    public static String formatTextResourceWithNumberedParams(Context context, int resourceId, Object... formatArgs) {
        return MessageFormat.format(context.getString(resourceId), formatArgs);
    }

    // Returns a nicely-rounded, human-readable byte size (ex: "1.34 MB")
    public static String humanizeBytes(long bytes) {
        // Works on the magnitude and puts the minus sign back at the end. For example, -2048 gives
        // "-2 KB".
        boolean negative = bytes < 0;
        if (negative) {
            bytes = -bytes;
        }
        String s;
        // Units are powers of 1024. For example, 1500 gives 1500/1024 = 1.46, shown as "1.5 KB".
        // 1,400,000 gives 1.335, shown as "1.34 MB". Anything from 1024 * 1048576 bytes upward is
        // shown in GB.
        if (bytes < 1024) {
            s = String.format("%d B", bytes);
        } else if (bytes < 1048576) {
            s = KB_FORMATTER.get().format(bytes / 1024.0);
        } else if (bytes < 1024 * 1048576) {
            // 1024 * 1048576 is 2^30, which still fits in an int, so the limit is not truncated.
            s = MB_FORMATTER.get().format(bytes / 1048576.0);
        } else {
            s = GB_FORMATTER.get().format(bytes / (1048576.0 * 1024));
        }
        if (negative) {
            s = "-" + s;
        }
        return s;
    }

    // Same as above with a shorter output
    public static String humanizeBytesShort(long bytes) {
        // Differs from humanizeBytes only in the MB and GB ranges, which keep one decimal instead
        // of two: 1,400,000 bytes give "1.3 MB" here.
        boolean negative = bytes < 0;
        if (negative) {
            bytes = -bytes;
        }
        String s;
        if (bytes < 1024) {
            s = String.format("%d B", bytes);
        } else if (bytes < 1048576) {
            s = KB_FORMATTER.get().format(bytes / 1024.0);
        } else if (bytes < 1024 * 1048576) {
            s = MB_FORMATTER_SHORT.get().format(bytes / 1048576.0);
        } else {
            s = GB_FORMATTER_SHORT.get().format(bytes / (1048576.0 * 1024));
        }
        if (negative) {
            s = "-" + s;
        }
        return s;
    }

    // ----------------------------------------------------------------

    public static String getVersionName(Context context) {
        // Returns an empty string if the app's own package cannot be found.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            /* this shouldn't happen */
        }
        return versionName;
    }

    public static int compareVersionNames(String v1, String v2) {
        // Compares the normalized strings lexically. The result is negative, zero or positive as
        // v1 is older than, equal to or newer than v2. A name that does not match RE_VERSION_NAME
        // throws G3WatchdogException.
        return getNormalizedVersionNameForCompare(v1).compareTo(getNormalizedVersionNameForCompare(v2));
    }

    private static String getNormalizedVersionNameForCompare(String v) {
        // Strip "-u" suffix
        if (v.endsWith("-u")) {
            v = v.substring(0, v.length() - 2);
        }
        // The "-u" suffix has already been removed, so "1.2.3-u" compares equal to "1.2.3".
        Matcher matcher = RE_VERSION_NAME.matcher(v);
        if (!matcher.matches()) {
            throw new G3WatchdogException(TAG, "Can't parse version name (%s)", v);
        }
        try {
            long major = Long.valueOf(matcher.group(1));
            long minor = Long.valueOf(matcher.group(2));
            long revision = Long.valueOf(matcher.group(3));
            String suffix = matcher.group(4);
            if (suffix != null) {
                // Maps pre-release tags to letters that sort in release order: dev < alpha < beta
                // < rc. For example, "-beta2" becomes "-C2".
                suffix = suffix.replace("dev", "A").replace("alpha", "B").replace("beta", "C").replace("rc", "D");
            } else {
                // A final release gets "-Z", which sorts after all the mapped pre-release letters.
                // As a result, "1.2.3" counts as newer than "1.2.3-rc1" ("-Z" > "-D1").
                suffix = "-Z";
            }
            // Zero-padding to three digits keeps string order equal to numeric order for
            // components up to 999. For example, "1.10.0" becomes "001.010.000-Z", which sorts
            // after "001.009.000-Z".
            return String.format("%03d.%03d.%03d%s", major, minor, revision, suffix);
        } catch (NumberFormatException e) {
            throw new G3WatchdogException(e, TAG, "Can't parse version name (%s)", v);
        }
    }

    // ----------------------------------------------------------------

    public static Calendar getStartOfMonthDate(Calendar cal) {
        // Midnight on day 1 of the same month, in the default time zone. Only year and month are
        // taken from cal.
        return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
    }

    public static Calendar getStartOfThisMonthDate() {
        return getStartOfMonthDate(Calendar.getInstance());
    }

    public static Calendar getStartOfWeekDate(Calendar cal) {
        // The difference is between Calendar day constants (SUNDAY=1 to SATURDAY=7). For example,
        // with Monday (2) as the first day and a Wednesday (4), the result is -2, so the date goes
        // back two days.
        int daysToFirstDayOfWeek = getFirstDayOfWeek() - cal.get(Calendar.DAY_OF_WEEK);
        // A positive difference would point to a future date, so a week is subtracted. For
        // example, with Monday first and a Sunday (1), 2-1=1 becomes -6, which gives the preceding
        // Monday.
        if (daysToFirstDayOfWeek > 0) {
            daysToFirstDayOfWeek -= 7;
        }
        Calendar dateAt00 = new GregorianCalendar(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dateAt00.add(Calendar.DAY_OF_MONTH, daysToFirstDayOfWeek);
        return dateAt00;
    }

    public static Calendar getStartOfThisWeekDate() {
        return getStartOfWeekDate(Calendar.getInstance());
    }

    public static int getFirstDayOfWeekForDefaultLocale() {
        Locale localeDefault = Locale.getDefault();
        // Reads the JVM default locale, not currentLocale. The two match after setLocaleForApp,
        // which updates both.
        int firstDayOfWeek = Calendar.getInstance(localeDefault).getFirstDayOfWeek();
        String countryCode = localeDefault.getCountry();
        // Fix Danish/Swedish Calendar 1st day of week idiosyncrasy
        if (countryCode.equals("DK") || countryCode.equals("SE")) {
            firstDayOfWeek = Calendar.MONDAY;
        }
        return firstDayOfWeek;
    }

    public static int getFirstDayOfWeek() {
        // When onFirstDayOfWeekChanged has not been called yet, the default for the locale is
        // stored and an error is logged.
        if (firstDayOfWeekCache == -1) {
            firstDayOfWeekCache = getFirstDayOfWeekForDefaultLocale();
            Log.e(TAG, String.format("getFirstDayOfWeek: firstDayOfWeekCache unitialized => take default(%d) for current locale",
                    firstDayOfWeekCache));
        }
        return firstDayOfWeekCache;
    }

    public static synchronized Object getFirstDayOfWeekName() {
        if (weekdayNames == null) {
            DateFormatSymbols symbols = new DateFormatSymbols(currentLocale);
            weekdayNames = symbols.getWeekdays();
        }
        // The array index is a Calendar constant from 1 to 7. Slot 0 of the getWeekdays array is
        // unused.
        return weekdayNames[getFirstDayOfWeek()];
    }

    public static Calendar getStartOfDayDate(Calendar cal) {
        // Drops the time of day by building a new calendar from only year, month and day, in the
        // default time zone.
        return new GregorianCalendar(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    public static Calendar getTodayAt00h00() {
        return getStartOfDayDate(Calendar.getInstance());
    }

    public static Calendar getStartOfMonthlyPlanDate(Calendar date, int monthlyPlanStartDay) {
        Calendar dateAt00 = getStartOfDayDate(date);
        // A plan period starts on monthlyPlanStartDay of this month, or of the previous month if
        // that day has not arrived yet. With start day 15, 10 March gives 15 February and 20 March
        // gives 15 March.
        if (dateAt00.get(Calendar.DAY_OF_MONTH) < monthlyPlanStartDay) {
            dateAt00.add(Calendar.MONTH, -1);
        }
        // The calendar is lenient, so a start day past the end of the month carries over into the
        // next month.
        dateAt00.set(Calendar.DAY_OF_MONTH, monthlyPlanStartDay);
        return dateAt00;
    }

    public static Calendar getCalendarFromTimeInMillis(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        return cal;
    }

    public static synchronized String formatDateShort(Calendar cal) {
        return dateFormatShort.get().format(cal.getTime());
    }

    public static synchronized String formatDateTimeShort(Calendar cal) {
        return dateTimeFormatShort.get().format(cal.getTime());
    }

    public static synchronized String formatDateTimeShort(long timeInMillis) {
        return formatDateTimeShort(getCalendarFromTimeInMillis(timeInMillis));
    }

    public static synchronized String formatDateMedium(Calendar cal) {
        return dateFormatMedium.get().format(cal.getTime());
    }

    public static synchronized String formatDateTimeMedium(Calendar cal) {
        return dateTimeFormatMedium.get().format(cal.getTime());
    }

    public static synchronized String formatDateTimeMedium(long timeInMillis) {
        return formatDateTimeMedium(getCalendarFromTimeInMillis(timeInMillis));
    }

    public static synchronized String formatDateLong(Calendar cal) {
        return dateFormatLong.get().format(cal.getTime());
    }

    public static synchronized String formatDateFull(Calendar cal) {
        return dateFormatFull.get().format(cal.getTime());
    }

    public static String getCalendarAsStr(Calendar cal, boolean withTime) {
        return (String) android.text.format.DateFormat.format(withTime ? "d MMM yyyy kk:mm:ss" : "d MMM yyyy", cal);
    }

    public static String getCalendarAsStr(Calendar cal) {
        return getCalendarAsStr(cal, false);
    }

    public static String objArrayToString(Object[] objects) {
        // Arrays.toString wraps the items in brackets and this strips them: {a, b} gives "a, b",
        // and an empty array gives "".
        if (objects == null) {
            return "null";
        } else {
            String s = Arrays.toString(objects);
            return s.substring(1, s.length() - 1);
        }
    }

    public static String intArrayToString(int[] ids) {
        StringBuffer buf = new StringBuffer();
        // Joins with ", " between items: {1, 2, 3} gives "1, 2, 3", and an empty array gives "".
        for (int id : ids) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(Integer.toString(id));
        }
        return buf.toString();
    }

    // Parses a float using the current locale's number format
    public static float parseFloat(String s) {
        try {
            // Uses this thread's locale-specific NumberFormat, so in a French locale "1,5" gives
            // 1.5. parse(String) reads a leading number and ignores any text after it.
            return numberFormat.get().parse(s).floatValue();
        } catch (ParseException e) {
            // Rethrown as NumberFormatException so callers can handle it the same way as a failure
            // from Float.parseFloat.
            throw new NumberFormatException(e.getMessage());
        }
    }

    // Same for double
    public static double parseDouble(String s) {
        try {
            return numberFormat.get().parse(s).doubleValue();
        } catch (ParseException e) {
            throw new NumberFormatException(e.getMessage());
        }
    }

    public static synchronized String[] getSupportedLanguageCodes() {
        if (supportedLanguages == null) {
            List<String> supportedLanguagesList = new ArrayList<String>();
            // Sorting is required for the binary search below. Because it sorts in place, repeated
            // calls leave the array unchanged.
            Arrays.sort(G3W_SUPPORTED_LANGUAGES);
            for (Locale locale : Locale.getAvailableLocales()) {
                String systemSupportedLanguageCode = getLanguageCodeForLocale(locale);
                // Only exact codes count. Locale "pt_BR" gives "pt-BR" and is kept, while "en_US"
                // gives "en-US" and is dropped; a plain "en" locale supplies "en". A listed code
                // appears only if the system offers that locale.
                if (Arrays.binarySearch(G3W_SUPPORTED_LANGUAGES, systemSupportedLanguageCode) >= 0) {
                    supportedLanguagesList.add(systemSupportedLanguageCode);
                }
            }
            // The order follows Locale.getAvailableLocales, not alphabetical order. Only the names
            // list is sorted.
            supportedLanguages = supportedLanguagesList.toArray(new String[supportedLanguagesList.size()]);
        }
        return supportedLanguages;
    }

    public static synchronized String[] getSupportedLanguageNames() {
        if (languageNames == null) {
            List<String> languageNameList = new ArrayList<String>();
            // Names are the keys, so two codes with the same display name would overwrite each
            // other. getLanguageNameForCode adds the code for Hebrew to avoid that.
            langNameToCodeMap = new Hashtable<String, String>();
            for (String languageCode : getSupportedLanguageCodes()) {
                String languageName = getLanguageNameForCode(languageCode);
                languageNameList.add(languageName);
                langNameToCodeMap.put(languageName, languageCode);
            }
            // Sorted alphabetically, which getSupportedLanguageNameIndexForLanguageCode needs for
            // its binary search. The map keeps working because it is keyed by name, not by
            // position.
            Collections.sort(languageNameList);
            languageNames = languageNameList.toArray(new String[languageNameList.size()]);
        }
        return languageNames;
    }

    public static String getSupportedLanguageCodeForName(String languageName) {
        // Depends on the map built by getSupportedLanguageNames, which runs at class load. An
        // unknown name returns null.
        return langNameToCodeMap.get(languageName);
    }

    public static int getSupportedLanguageNameIndexForLanguageCode(String languageCode) {
        // Rebuilds the display name for the code and searches the sorted names. Any code without
        // an entry gives -1.
        int idx = Arrays.binarySearch(languageNames, getLanguageNameForCode(languageCode));
        if (idx < 0) {
            idx = -1;
        }
        return idx;
    }

    public static String getSupportedLanguageCodeForIndexInLanguageNames(int index) {
        // The index must be within 0 and languageNames.length - 1, which is the index space
        // returned by getSupportedLanguageNameIndexForLanguageCode.
        String languageName = languageNames[index];
        return langNameToCodeMap.get(languageName);
    }

    public static String getLanguageNameForCode(String languageCode) {
        Locale locale = getLocaleForLanguageCode(languageCode);
        // The language is named in its own language and capitalized with that language's rules.
        String displayLanguage = capitalize(locale.getDisplayLanguage(locale), locale);
        // A code longer than two characters carries a country, which is appended in parentheses:
        // "pt-BR" gives "<language> (<country>)", both in Portuguese. If the platform has no
        // country name, only the language is returned.
        if (languageCode.length() > 2) {
            String displayCountry = locale.getDisplayCountry(locale);
            if (displayCountry.length() > 0) {
                return String.format("%s (%s)", displayLanguage, displayCountry);
            }
        }
        // Add language code for Hebrew language, since "Hebrew" has 2 possible language code
        if (languageCode.equals("he") || languageCode.equals("iw")) {
            // Without the code suffix, both entries would have the same name and collide in
            // langNameToCodeMap.
            return String.format("%s (%s)", displayLanguage, languageCode);
        }
        return displayLanguage;
    }

    public static String getLanguageCodeForLocale(Locale locale) {
        // The country is upper-cased and joined with '-'. For example, Locale("zh","TW") gives
        // "zh-TW", and a locale with no country gives just its language.
        StringBuffer buf = new StringBuffer(locale.getLanguage());
        String country = locale.getCountry();
        if (country.length() > 0) {
            buf.append('-').append(country.toUpperCase());
        }
        return buf.toString();
    }

    public static String getCurrentLanguageCode(Context context) {
        // Falls back first to the JVM default locale, then to Locale.US, if the resource
        // configuration has no locale.
        Locale currentLocale = context.getResources().getConfiguration().locale;
        if (currentLocale == null) {
            Locale defaultLocale = Locale.getDefault();
            if (defaultLocale == null) {
                defaultLocale = Locale.US;
            }
            Log.w(TAG, String.format("Current locale is null => assume %s", defaultLocale));
            currentLocale = defaultLocale;
        }
        return getLanguageCodeForLocale(currentLocale);
    }

    public static Locale getLocaleForLanguageCode(String languageCode) {
        Locale locale;
        int length = languageCode.length();
        // The assertions check only when assertions are enabled. Otherwise any code longer than
        // two characters is split into the first two characters and everything after the fourth:
        // "zh-CN" gives Locale("zh","CN").
        if (length > 2) {
            assert languageCode.charAt(2) == '-' && length == 5;
            locale = new Locale(languageCode.substring(0, 2), languageCode.substring(3));
        } else {
            assert length == 2;
            locale = new Locale(languageCode);
        }
        return locale;
    }

    public static void setLocaleForApp(Context context, String languageCode) {
        Locale locale = getLocaleForLanguageCode(languageCode);
        // Changes the JVM default and the resource configuration before calling onLocaleChanged,
        // so the formatters, resources and getFirstDayOfWeekForDefaultLocale all see the same
        // locale.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        onLocaleChanged(locale); // Pass locale to non-Android classes
    }

    /**
     * Lists the choices for the first day of the week. The position in this array is also the
     * position in the array from getFirstDayOfWeekNames: Saturday is 0, Sunday is 1 and Monday is
     * 2.
     */
    private static int[] firstDayOfWeekCodes = {java.util.Calendar.SATURDAY, Calendar.SUNDAY, Calendar.MONDAY};

    public static String[] getFirstDayOfWeekNames() {
        return getFirstDayOfWeekNames(currentLocale);
    }

    public static String[] getFirstDayOfWeekNames(Locale locale) {
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        String[] dayNames = symbols.getWeekdays();
        String[] dayOfWeekNames = new String[firstDayOfWeekCodes.length];
        for (int i = 0; i < firstDayOfWeekCodes.length; i++) {
            // getWeekdays is indexed by Calendar constants, so each code picks its own localized
            // name.
            dayOfWeekNames[i] = dayNames[firstDayOfWeekCodes[i]];
        }
        return dayOfWeekNames;
    }

    public static int getIndexOfNameForFirstDayOfWeekCode(int firstDayOfWeekCode) {
        for (int i = 0; i < firstDayOfWeekCodes.length; i++) {
            if (firstDayOfWeekCode == firstDayOfWeekCodes[i]) {
                return i;
            }
        }
        // Any day other than Saturday, Sunday or Monday gives -1.
        return -1;
    }

    public static int getFirstDayOfWeekCodeForIndex(int index) {
        // index must be 0, 1 or 2.
        return firstDayOfWeekCodes[index];
    }

    public static String capitalize(String s) {
        // Upper-cases only the first character, using the default locale. The string must not be
        // empty, because substring(0, 1) throws on "".
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public static String capitalize(String s, Locale locale) {
        // The explicit locale matters where case rules differ by language, such as the Turkish
        // dotted and dotless i.
        return s.substring(0, 1).toUpperCase(locale) + s.substring(1);
    }

    // Eagerly build the supported language tables
    static {
        // Static initializers run in text order, so this block comes after the "= null"
        // initializers of the language fields, which would otherwise reset the tables. Building
        // them here also makes sure languageNames and langNameToCodeMap are set before any lookup
        // method reads them.
        getSupportedLanguageCodes();
        getSupportedLanguageNames();
    }

}
