/*
 * Looks up Android platform methods that exist only on some API levels through reflection and
 * wraps them in calls that work on any level. Most method handles are resolved once in the static
 * blocks. The two used by getMobileDataState are resolved lazily on first use. A null handle means
 * the method is unavailable, and each wrapper picks its branch from which handles are non-null and
 * the SDK level. On failure or absence the wrappers behave differently: some ignore it or fall
 * back, reapplyMobileDataEnabled and getMobileDataState report it in their return value, and the
 * rest throw LoggedException.
 */
package net.cyronor.android.g3watchdog.compat;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Utility class, meant to contain all the methods
 * using reflection for compatibility with old and new Android versions.
 */
public final class Compat {

    /**
     * Read once when the class initializes; the SDK gates in the static blocks and in
     * scheduleExactAlarm compare against this copy.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Set only by the first static block: startForegroundMethod and stopForegroundMethod are
     * either both resolved or both null, and setForegroundMethod is resolved independently as the
     * fallback.
     */
    private static Method startForegroundMethod;
    private static Method stopForegroundMethod;
    private static Method setForegroundMethod;

    /**
     * The first four are resolved in the second static block; getMobileDataIntMethod and
     * getDataEnabledMethod are only nulled there and get filled on first use by
     * getMobileDataState.
     */
    private static Method getTetheredIfacesMethod;
    private static Method setMobileDataPackageMethod;
    private static Method setMobileDataEnabledMethod;
    private static Method getMobileDataEnabledMethod;
    private static Method getMobileDataIntMethod;
    private static Method getDataEnabledMethod;

    /**
     * Null until isCyanogenMod runs once, then holds its cached answer.
     */
    private static Boolean cyanogenMod;

    // ====================================================================
    // INITIALIZATION
    // ====================================================================

    // Service foreground methods
    static {
        // Stays null if the Service class can't be loaded, which also skips the setForeground
        // lookup below.
        Class serviceKlass = null;
        try {
            serviceKlass = Class.forName("android.app.Service");
            // Both lookups share one try, so if startForeground resolves but stopForeground
            // doesn't, the catch clears both and callers never see only one of them.
            startForegroundMethod = serviceKlass.getMethod("startForeground", int.class, Notification.class);
            stopForegroundMethod = serviceKlass.getMethod("stopForeground", boolean.class);
        } catch (Exception e) {
            startForegroundMethod = stopForegroundMethod = null;
        }
        // The fallback is looked up even when startForeground was found, but the wrappers use it
        // only when the matching start/stop handle is null.
        setForegroundMethod = null;
        if (serviceKlass != null) {
            try {
                // "setForeground()" is used as a fallback when startForeground is not available
                setForegroundMethod = serviceKlass.getMethod("setForeground", boolean.class);
            } catch (Exception e) {
                // Couldn't get "setForeground()" method: just ignore
            }
        }
    }


    // ConnectivityManager methods
    static {
        // Reset first so that any lookup that is skipped or fails leaves null, which the wrappers
        // read as "not available".
        getTetheredIfacesMethod = setMobileDataPackageMethod = setMobileDataEnabledMethod = getMobileDataEnabledMethod = getMobileDataIntMethod = getDataEnabledMethod = null;
        Class connectivityManagerClass = null;
        try {
            connectivityManagerClass = Class.forName("android.net.ConnectivityManager");
        } catch (Exception e) {
            // A failed class load is only logged; every ConnectivityManager handle stays null and
            // the mobile data and tethering wrappers report the method as unavailable.
            Log.e("3gw.Compat", String.format("Error %s: %s", e.getClass().getName(), e));
        }
        if (connectivityManagerClass != null) {
            // Below Gingerbread none of the mobile data handles are looked up, so
            // reapplyMobileDataEnabled returns UNSUPPORTED and the getter and setter throw.
            if(sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                // boolean getMobileDataEnabled()
                getMobileDataEnabledMethod = getMethodOrNull(connectivityManagerClass, "getMobileDataEnabled");
                // void setMobileDataEnabled(boolean enable)
                setMobileDataEnabledMethod = getMethodOrNull(connectivityManagerClass, "setMobileDataEnabled", boolean.class);
                // void setMobileDataEnabled(String context, boolean enabled)
                if (setMobileDataEnabledMethod == null) {
                    // The package-name overload is only tried when the single-argument form is
                    // missing, so at most one of the two setter handles is ever non-null.
                    setMobileDataPackageMethod = getMethodOrNull(connectivityManagerClass, "setMobileDataEnabled", String.class, boolean.class);
                }
            }

            // String[] getTetheredIfaces()
            getTetheredIfacesMethod = getMethodOrNull(connectivityManagerClass, "getTetheredIfaces");
        }
    }

    /** Style the tab widget dividers. Errors are ignored. */
    public static void styleTabWidget(TabWidget tabWidget) {
        // The reflective lookup is repeated on every call; any exception, from a missing class or
        // method to a failed invoke, leaves the widget unstyled.
        try {
            Class tabWidgetKlass = Class.forName("android.widget.TabWidget");
            tabWidgetKlass.getMethod("setDividerDrawable", int.class).invoke(tabWidget, R.drawable.tab_divider);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Skipped if setDividerDrawable throws, because both calls share the try.
                tabWidgetKlass.getMethod("setShowDividers", int.class).invoke(tabWidget, 2);
            }
        } catch(Exception e) {
            // NOOP
        }
    }

    // ====================================================================
    // PUBLIC METHODS
    // ====================================================================

    /**
     * Simple wrapper around TabSpec.setIndicator() method.
     * Try to use the View-based API but if it fails
     * fallback to the String-based API.
     *
     * Attention: this method contains reflection. Do not call it too often.
     *
     * @param tabSpec the tab specification to customize
     * @param view the view to assign as indicator for the tab
     * @param name tab name, used if the View-based API fails
     */
    public static void setTabIndicator(TabHost.TabSpec tabSpec, View view, String name) {
        // Any failure, whether loading the class, finding the overload or invoking it, falls back
        // to the String-based indicator, so the tab always gets some indicator.
        try {
            Class tabSpecKlass = Class.forName("android.widget.TabHost$TabSpec");
            Method setIndicatorMethod = tabSpecKlass.getMethod("setIndicator", View.class);
            setIndicatorMethod.invoke(tabSpec, view);
        } catch(Exception e) {
            // Use the String-based API
            tabSpec.setIndicator(name);
        }
    }

    /**
     * Lint is silenced because setExact is called directly; the runtime KitKat check below keeps
     * it from running on older levels.
     */
    @SuppressLint("NewApi")
    public static void scheduleExactAlarm(AlarmManager mgr, long atTime, PendingIntent operation) {
        // On Marshmallow and later the idle-exempt exact alarm is tried first, and a successful
        // call returns at once.
        if (sdkVersion >= Build.VERSION_CODES.M) {
            try {
                Class.forName("android.app.AlarmManager")
                        .getMethod("setExactAndAllowWhileIdle", int.class, long.class, PendingIntent.class)
                        .invoke(mgr, AlarmManager.RTC_WAKEUP, atTime, operation);
                return;
            } catch (Exception e) {
                // A failure is only logged and then falls through. Since M is above KitKat, an API
                // 23 device whose reflective call throws still gets setExact.
                if (Log.isLoggable("3gw.Compat", Log.WARN)) {
                    Log.w("3gw.Compat", String.format("setExactAndAllowWhileIdle error: %s", e));
                }
            }
        }
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            // Exact alarms available
            mgr.setExact(AlarmManager.RTC_WAKEUP, atTime, operation);
        } else {
            // Below KitKat the plain set call is the only one used.
            mgr.set(AlarmManager.RTC_WAKEUP, atTime, operation);
        }
    }

    /**
     * Posts with notification id 1. If neither startForeground nor setForeground was found, the
     * call does nothing and throws nothing. Invocation errors are rethrown as LoggedException
     * without unwrapping InvocationTargetException.
     */
    public static void startForegroundCompat(Context context, Service service, Notification notification) {
        // Start foreground service and show the notification
        try {
            if (startForegroundMethod != null) {
                // call startForeground(int, Notification)
                startForegroundMethod.invoke(service, 1, notification);
            } else if (setForegroundMethod != null) {
                // call setForeground(boolean) and notify()
                setForegroundMethod.invoke(service, true);
                // On the setForeground path the notification has to be posted separately; id 1
                // matches the cancel in stopForegroundCompat.
                NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notifMgr.notify(1, notification);
            }
        } catch (Exception e) {
            throw new LoggedException("3gw.Compat","Invocation of method startForeground failed: %s", e);
        }
    }

    /**
     * Mirrors startForegroundCompat: stopForeground(true) also removes the notification. If no
     * handle was resolved the call is a no-op.
     */
    public static void stopForegroundCompat(Context context, Service service) {
        // Stop foreground service and remove the notification
        try {
            if (stopForegroundMethod != null) {
                // call stopForeground(boolean)
                stopForegroundMethod.invoke(service, true);
            } else if (setForegroundMethod != null) {
                // call cancel() and setForeground(boolean)
                NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification is cancelled before the foreground flag is cleared, using the
                // same id 1 that the start path posted.
                notifMgr.cancel(1);
                Compat.setForegroundMethod.invoke(service, false);
            }
        } catch (Exception e) {
            throw new LoggedException("3gw.Compat","Invocation of method stopForeground failed: %s", e);
        }
    }

    // ====================================================================
    // HELPER METHODS
    // ====================================================================

    /** Utility helper to attempt to get a method with the provided name and signature.
     * If not found, just return null.
     *
     * @param klass the target class
     * @param name  the name of the method
     * @param pars  the parameters
     * @return the method or null if not found
     */
    private static Method getMethodOrNull(Class<?> klass, String name, Class<?>...pars) {
        // Only NoSuchMethodException is turned into null, and it is logged when INFO is enabled
        // for the tag. Any other exception from getMethod reaches the caller.
        Method method = null;
        try {
            method = klass.getMethod(name, pars);
        } catch (NoSuchMethodException e) {
            if (Log.isLoggable("3gw.Compat", Log.INFO)) {
                Log.i("3gw.Compat", String.format("Can't get method %s.%s(%s): %s", klass.getSimpleName(), name, Util.arrayToString(pars), e));
            }
        }
        return method;
    }

    /**
     * Reads the current mobile data flag and writes the same value back. Errors are never thrown;
     * they are encoded as SUCCESS, PERMISSION_DENIED, FAILED or UNSUPPORTED in the returned
     * Result.
     */
    public static Result reapplyMobileDataEnabled(final Context context) {
        // Sequence:
        // boolean enabled = getMobileDataEnabled();
        // setMobileDataEnabled(enabled);

        int resultCode;
        String message;
        // Needs the getter plus either setter; otherwise the call goes straight to UNSUPPORTED
        // without touching the ConnectivityManager.
        if (getMobileDataEnabledMethod != null && (setMobileDataEnabledMethod != null || setMobileDataPackageMethod != null)) {
            // getter and setter methods available
            ConnectivityManager optTarget = getConnectivityManager(context);

            try {
                // The invoke result is unboxed, so the reflected getter must return a Boolean.
                boolean enabled = (Boolean) getMobileDataEnabledMethod.invoke(optTarget);
                // The single-argument setter is preferred; the overload receives this app's
                // package name as its first argument.
                if (setMobileDataEnabledMethod != null) {
                    setMobileDataEnabledMethod.invoke(optTarget, enabled);
                } else {
                    setMobileDataPackageMethod.invoke(optTarget, context.getPackageName(), enabled);
                }
                resultCode = Result.ResultCode.SUCCESS;
                message = null;
            } catch (Throwable th) {
                // Use the real exception when the exception thrown by the called method
                // is wrapped within InvocationTargetException
                if(th instanceof InvocationTargetException) {
                    // Without unwrapping, a SecurityException from the platform would arrive
                    // wrapped in InvocationTargetException and never match the permission check
                    // below.
                    th = ((InvocationTargetException) th).getTargetException();
                }
                // The match is on the exception message text. For example, a SecurityException
                // whose message contains the permission string gives PERMISSION_DENIED with a
                // fixed message, while anything else gives FAILED carrying the raw message.
                if (th instanceof SecurityException && th.getMessage().contains("requires android.permission.WRITE_SECURE_SETTINGS")) {
                    resultCode = Result.ResultCode.PERMISSION_DENIED;
                    message = "requires android.permission.WRITE_SECURE_SETTINGS";
                } else {
                    resultCode = Result.ResultCode.FAILED;
                    message = th.getMessage();
                }
            }
        } else {
            // Methods not available
            resultCode = Result.ResultCode.UNSUPPORTED;
            message = "Function not available on your device or Android version";
        }
        return new Result(resultCode, message);
    }

    /**
     * The default false is never returned on failure: a missing handle throws inside the try. If
     * that LoggedException is an Exception, the catch rewraps it through throwInvocationFailed, so
     * callers see the "Dynamic invocation" message in both cases.
     */
    public static boolean getMobileDataEnabled(Context context) {
        // Sequence:
        // boolean enabled = getMobileDataEnabled();

        boolean enabled = false;
        try {
            if (getMobileDataEnabledMethod != null) {
                // Dynamic invocation of method getMobileDataEnabled():
                Object optTarget = getConnectivityManager(context);
                enabled = (Boolean) getMobileDataEnabledMethod.invoke(optTarget);
            } else {
                // Function not available
                throwMethodUnavailable("getMobileDataEnabled");
            }
        } catch (Exception e) {
            throwInvocationFailed("getMobileDataEnabled", e);
        }
        return enabled;
    }

    /**
     * Same shape as getMobileDataEnabled, choosing between the two setter overloads in the order
     * the static block resolved them.
     */
    public static void setMobileDataEnabled(Context context, boolean enabled) {
        try {
            Object optTarget = getConnectivityManager(context);

            if (setMobileDataEnabledMethod != null) {
                // Dynamic invocation of method setMobileDataEnabled(boolean):
                setMobileDataEnabledMethod.invoke(optTarget, enabled);
            } else if (setMobileDataPackageMethod != null) {
                // Dynamic invocation of method setMobileDataEnabled(String, boolean):
                Compat.setMobileDataPackageMethod.invoke(optTarget, context.getPackageName(), enabled);
            } else {
                // Function not available
                throwMethodUnavailable("setMobileDataEnabled");
            }
        } catch (Exception e) {
            throwInvocationFailed("setMobileDataEnabled", e);
        }
    }

    /**
     * Only reports whether the handle was resolved; the call can still fail when invoked.
     */
    public static boolean isTetheringSupported() {
        return getTetheredIfacesMethod != null;
    }

    /**
     * Returns whatever array the platform method returns. A missing handle or a failed invoke ends
     * in LoggedException, the same way as getMobileDataEnabled.
     */
    public static String[] getTetheredIfaces(Context context) {
        String[] ifaces = null;
        try {
            if (getTetheredIfacesMethod != null) {
                // String[] getTetheredIfaces()
                Object optTarget = getConnectivityManager(context);
                ifaces = (String[]) getTetheredIfacesMethod.invoke(optTarget);
            } else {
                // Function not available
                throwMethodUnavailable("getTetheredIfaces");
            }
        } catch (Exception e) {
            throwInvocationFailed("getTetheredIfaces", e);
        }
        return ifaces;
    }

    /** Read the mobile data enabled state, or null if it can't be determined. */
    public static Boolean getMobileDataState(Context context) {
        // Never throws from the reflective paths: every failure is logged and yields null, so null
        // means unknown, not disabled.
        Boolean enabled = null;
        if (SdkFlags.sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            // Sequence:
            // boolean enabled = Settings.Secure.getInt(resolver, "mobile_data") == 1;
            try {
                Class settingsClass;
                // The resolved getInt handle is cached, so the Secure-or-Global choice is made
                // once. For example, API 16 uses Settings.Secure and API 18 uses Settings.Global.
                if (getMobileDataIntMethod == null) {
                    // Settings.Secure before API 17, Settings.Global from API 17
                    settingsClass = SdkFlags.sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR1
                            ? Class.forName("android.provider.Settings$Secure")
                            : Class.forName("android.provider.Settings$Global");
                    getMobileDataIntMethod = settingsClass.getMethod("getInt", ContentResolver.class, String.class);
                }

                // getInt is static, hence the null receiver. Only a stored value of 1 counts as
                // enabled. If the key is absent, the two-argument getInt throws
                // SettingNotFoundException, which the catch turns into null.
                int value = (Integer) getMobileDataIntMethod.invoke(null, context.getContentResolver(), "mobile_data");
                enabled = value == 1;
            } catch (Exception e) {
                Log.e("3gw.Compat", String.format("Can't get mobile network state using the ContentResolver: %s", e));
            }
        } else {
            // Sequence:
            // TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // boolean enabled = tm.getDataEnabled();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // Resolved lazily and then reused. A missing getDataEnabled on the device ends in
                // the catch and a null result.
                if (getDataEnabledMethod == null) {
                    Class telephonyManagerKlass = Class.forName("android.telephony.TelephonyManager");
                    getDataEnabledMethod = telephonyManagerKlass.getMethod("getDataEnabled");
                }
                enabled = (Boolean) getDataEnabledMethod.invoke(telephonyManager);
            } catch (Exception e) {
                Log.e("3gw.Compat", String.format("Can't get mobile network state using TelephonyManager: %s", e));
            }
        }
        return enabled;
    }

    public static boolean isCyanogenMod(Context c) {
        if (cyanogenMod == null) {
            // Computed once and cached, and the checks short-circuit. The Context is only
            // consulted on the first call, and only if the first two checks fail.
            cyanogenMod = (System.getProperty("os.version").contains("cyanogenmod")
                    || Build.HOST.contains("cyanogenmod")
                    || c.getPackageManager().hasSystemFeature("com.cyanogenmod.android")
            );
        }
        return cyanogenMod;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Always throws; the void return lets callers use it as a statement inside their try blocks.
     */
    private static void throwMethodUnavailable(String methodName) {
        throw new LoggedException("3gw.Compat", "%s method is not available in this version of Android", methodName);
    }

    /**
     * Unwraps first, so the LoggedException reports the platform's own exception rather than the
     * reflection wrapper.
     */
    private static void throwInvocationFailed(String methodName, Throwable th) {
        // Use the real exception when the exception thrown by the called method
        // is wrapped within InvocationTargetException
        if(th instanceof InvocationTargetException) {
            th = ((InvocationTargetException) th).getTargetException();
        }
        throw new LoggedException("3gw.Compat", "Dynamic invocation of method %s failed: %s", methodName, th);
    }

    // ====================================================================
    // INNER CLASSES
    // ====================================================================

    public static final class Result {

        /**
         * Holds one of the ResultCode constants; the message is null on success.
         */
        public int code;
        public String message;

        public Result(int code) { this(code, null); }

        public Result(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Plain int constants from 1 to 8; the shown wrappers produce SUCCESS, UNSUPPORTED,
         * PERMISSION_DENIED and FAILED.
         */
        public static final class ResultCode {

            public static final int UNCHANGED = 1;
            public static final int SUCCESS = 2;
            public static final int UNSUPPORTED = 3;
            public static final int PERMISSION_DENIED = 4;
            public static final int ALREADY_SET = 5;

            public static final int TIMEOUT = 6;
            public static final int CANCELLED = 7;
            public static final int FAILED = 8;

            /**
             * Lists all eight codes in declaration order.
             */
            private static final int[] ALL_CODES = {
                    UNCHANGED,
                    SUCCESS,
                    UNSUPPORTED,
                    PERMISSION_DENIED,
                    ALREADY_SET,
                    TIMEOUT,
                    CANCELLED,
                    FAILED,
            };

            /**
             * A protected constructor on a final nested class limits instantiation to this
             * package.
             */
            protected ResultCode() { }
        }
    }
}
