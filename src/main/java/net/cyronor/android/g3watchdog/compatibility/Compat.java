package net.cyronor.android.g3watchdog.compatibility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.cyronor.android.g3watchdog.error.G3WatchdogException;

/** Compatibility helper methods that call Android API methods in a generic way.
 * Such methods are not available in all versions of Android and 
 * have to be called using reflection.
 */
public class Compat
{
  // ==================================================
  // = Private Fields
  // ==================================================

  private static final String TAG = "3gw.Compat";

  /** Methods can be null if not found with reflection */
  private static Method mStartForeground;
  private static Method mStopForeground;
  private static Method mSetForeground;
  private static Method mGetTetheredIfaces;
  private static Method mSetMobileDataEnabled;
  private static Method mGetMobileDataEnabled;

  // ==================================================
  // = Class initializer
  // ==================================================

  static {
    // Finds out which of the foreground methods exist on this Android system.
    Class<?> serviceClass = null;
    // If Class.forName succeeds but either getMethod fails, serviceClass stays set while both
    // start and stop methods are nulled together, so they are only ever available as a pair.
    try {
      serviceClass = Class.forName("android.app.Service");
      mStartForeground = serviceClass.getMethod(
        "startForeground", new Class[] { Integer.TYPE, Notification.class });
      mStopForeground = serviceClass.getMethod(
        "stopForeground", new Class[] { Boolean.TYPE });
    } catch (Exception e) {
      // Makes the methods non-available
      mStopForeground = null;
      mStartForeground = null;
    }

    // Alternative methods dynamic finding
    mSetForeground = null;
    // serviceClass is assigned before the getMethod calls, so setForeground is still looked up
    // when startForeground is missing.
    if (serviceClass != null) {
      try {
        mSetForeground = serviceClass.getMethod(
          "setForeground", new Class[] { Boolean.TYPE });
      } catch (Exception stillNull) {
        // Not available: stays null
      }
    }

    // The mobile data lookups have their own try, so a failure on either mobile data method does
    // not leave getTetheredIfaces null.
    mGetTetheredIfaces = mSetMobileDataEnabled = mGetMobileDataEnabled = null;
    try {
      Class<?> connectivityManagerClass = Class.forName("android.net.ConnectivityManager");
      // The mobile data methods are only looked up from API level 9
      if (Compat.getSdkInt() >= 9) {
        try {
          mGetMobileDataEnabled = connectivityManagerClass.getMethod(
            "getMobileDataEnabled", new Class[] {});
          // If getMobileDataEnabled is found but this one is not, the getter stays set;
          // areDisableMobileDataMethodsAvailable therefore requires both.
          mSetMobileDataEnabled = connectivityManagerClass.getMethod(
            "setMobileDataEnabled", new Class[] { Boolean.TYPE });
        } catch (Exception stillNull) {
          // Methods not found stay null
        }
      }
      mGetTetheredIfaces = connectivityManagerClass.getMethod(
        "getTetheredIfaces", new Class[] {});
    } catch (Exception e) {
      // Methods not found stay null
    }
  }


  /** Gets an integer that identifies the SDK level of the system on which the application runs.
   * Effectively returns android.os.Build.VERSION.SDK_INT, read by reflection,
   * or Build.VERSION.SDK if that field can't be read.
   */
  public static int getSdkInt()
  {
    int sdkInt;

    // Any failure reading SDK_INT (class, field or cast) falls back to the string constant; a
    // non-numeric SDK string would throw NumberFormatException out of this method.
    try {
      Class<?> buildVersionClass = Class.forName("android.os.Build$VERSION");
      Field sdkIntField = buildVersionClass.getField("SDK_INT");
      sdkInt = (Integer) sdkIntField.get(null);
    } catch (Exception e) {
      // Falls back on the string constant
      sdkInt = Integer.valueOf(Build.VERSION.SDK);
    }

    return sdkInt;
  }


  /** Sets the divider drawable of a tab widget, if the method is available.
   */
  public static void setTabWidgetDividerDrawable(TabWidget tabWidget, int resourceId)
  {
    Class<?> TabWidgetClass;

    try {
      TabWidgetClass = Class.forName("android.widget.TabWidget");
      Method setDividerDrawableMethod;
      setDividerDrawableMethod = TabWidgetClass.getMethod("setDividerDrawable", new Class[] { Integer.TYPE });
      // resourceId is autoboxed for invoke; failures in the lookup and exceptions thrown by
      // setDividerDrawable itself are both ignored.
      setDividerDrawableMethod.invoke(tabWidget, resourceId);
    } catch (Exception nevermind) {
      // Ignored if not available
    }
  }


  /** Changes the spec indicator of a given tab to a custom view,
   * or to the text label if that isn't possible.
   */
  public static void setTabSpecIndicator(TabHost.TabSpec tabSpec, View indicatorLayout, String label)
  {
    Class<?> TabSpecClass;

    try {
      TabSpecClass = Class.forName("android.widget.TabHost$TabSpec");
      Method setIndicatorViewMethod;
      setIndicatorViewMethod = TabSpecClass.getMethod("setIndicator", new Class[] { View.class });
      // Any failure here, including one raised inside setIndicator(View), falls back to the plain
      // text label.
      setIndicatorViewMethod.invoke(tabSpec, indicatorLayout);
    } catch (Exception nevermind) {
      tabSpec.setIndicator(label);
    }
  }


  /** Calls Service.startForeground(id, notification) or equivalent. 
   * @throws G3WatchdogException On error. */
  public static void startForeground(Context context, Service service, int id, Notification notification)
  {
    try {
      // When neither startForeground nor setForeground was found, this does nothing and throws
      // nothing.
      if (mStartForeground != null) { // Will be non-null if startForeground is available
        // We should use the new API Service.startForeground().
        mStartForeground.invoke(
          service, new Object[] { id, notification });
      }
      else if (mSetForeground != null) {
        // Only in this branch is the notification posted here; startForeground posts it itself.
        mSetForeground.invoke(service, new Object[] { Boolean.TRUE });
        // We are responsible for displaying the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
      }
    } catch (Exception e) {
      // The exception is wrapped as is; unlike methodInvocationFailed, an
      // InvocationTargetException is not unwrapped here.
      throw new G3WatchdogException(TAG, "Invocation of method startForeground failed: %s", e);
    }
  }


  /** Calls Service.stopForeground(removeNotification) or equivalent. 
   * @throws G3WatchdogException On error. */
  public static void stopForeground(Context context, Service service, int id)
  {
    try {
      if (mStopForeground != null) { // Will be non-null if stopForeground is available
        // We should use the new API Service.stopForeground().
        mStopForeground.invoke(service, new Object[] { Boolean.TRUE });
      }
      else if (mSetForeground != null) {
        // We are responsible for canceling previous notification (if any)
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as startForeground so that the notification it posted is the one
        // removed.
        notificationManager.cancel(id);
        // And setForeground(false) to remove the foreground status from the current service instance
        mSetForeground.invoke(service, new Object[] { Boolean.FALSE });
      }
    } catch (Exception e) {
      throw new G3WatchdogException(TAG, "Invocation of method stopForeground failed: %s", e);
    }
  }


  /** Checks if both getMobileDataEnabled and setMobileDataEnabled methods were found.
   */
  public static boolean areDisableMobileDataMethodsAvailable()
  {
    return mGetMobileDataEnabled != null && mSetMobileDataEnabled != null;
  }


  /** Returns whether mobile data traffic is enabled.
   * Throws a G3WatchdogException on error.
   */
  public static boolean getMobileDataEnabled(Context context)
  {
    // The initial false only satisfies definite assignment: every path that skips the invoke ends
    // in a throw.
    boolean enabled = false;

    try {
      if (mGetMobileDataEnabled != null) {
        // A fresh ConnectivityManager is fetched per call; the Boolean result is unboxed.
        enabled = ((Boolean) mGetMobileDataEnabled.invoke(getConnectivityManager(context))).booleanValue();
      }
      else methodNotAvailable("getMobileDataEnabled");
    } catch (Exception e) {
      methodInvocationFailed("getMobileDataEnabled", e);
    }

    return enabled;
  }


  /** Enables or disables mobile data traffic.
   * Throws a G3WatchdogException on error.
   */
  public static void setMobileDataEnabled(Context context, boolean enabled)
  {
    try {
      if (mSetMobileDataEnabled != null) {
        // enabled is autoboxed to Boolean for the reflective call.
        mSetMobileDataEnabled.invoke(getConnectivityManager(context), enabled);
      }
      else methodNotAvailable("setMobileDataEnabled");
    } catch (Exception e) {
      methodInvocationFailed("setMobileDataEnabled", e);
    }
  }


  /** Checks if getTetheredIfaces method was found.
   */
  public static boolean isGetThetheredIFacesMethodAvailable()
  {
    return mGetTetheredIfaces != null;
  }


  /** Calls ConnectivityManager.getTetheredIfaces().
   * Throws a G3WatchdogException on error.
   */
  public static String[] getTetheredIfaces(Context context)
  {
    // Never returned as null by a skipped call: both non-invoke paths throw.
    String[] ifaces = null;

    try {
      if (mGetTetheredIfaces != null) {
        ifaces = (String[]) mGetTetheredIfaces.invoke(getConnectivityManager(context));
      }
      else methodNotAvailable("getTetheredIfaces");
    } catch (Exception e) {
      methodInvocationFailed("getTetheredIfaces", e);
    }

    return ifaces;
  }


  /**
   * context must be non-null.
   */
  private static ConnectivityManager getConnectivityManager(Context context)
  {
    return (ConnectivityManager) 
      context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
  }


  // ==================================================
  // = Private Methods
  // ==================================================

  private static void methodNotAvailable(String methodName)
    throws G3WatchdogException
  {
    throw new G3WatchdogException(TAG, "%s method is not available in this version of Android", methodName);
  }


  private static void methodInvocationFailed(String methodName, Throwable e)
    throws G3WatchdogException
  {
    // Reflection wraps exceptions raised by the called method, so the message reports the inner
    // one instead.
    if (e instanceof InvocationTargetException) {
      // Its original cause is the real cause
      e = ((InvocationTargetException) e).getTargetException(); 
    }
    // Always throws, so no code after a call to this method runs.
    throw new G3WatchdogException(TAG, "Dynamic invocation of method %s failed: %s", methodName, e);
  }

}
