package net.cyronor.android.g3watchdog;

import android.content.Context;

import java.lang.reflect.Method;

import net.cyronor.android.g3watchdog.util.TechParams;

/**
 * Helps the user with Huawei's "Protected apps" feature.
 */
public final class HuaweiProtectedAppsHelper
{
    public Context context;

    public HuaweiProtectedAppsHelper(Context context)
    {
        this.context = context;
    }

    /**
     * Remembers the 'Don't tell me again' choice.
     */
    public final void setSkipMessage(boolean skip) {
        // This is called on every checkbox toggle, so the stored value always follows the box.
        TechParams.putBoolean(context, "skipHuaweiProtectedAppsMessage", skip);
    }

    /**
     * Retrieves the serial number of the current user, "" if it can't be obtained.
     */
    final String getUserSerial()
    {
        // "user" is the platform's UserManager service name. A null service gives the empty
        // serial.
        Object userManager = context.getSystemService("user");
        if (userManager == null)
            return "";

        try {
            // myUserHandle and getSerialNumberForUser are reached by reflection. Any exception
            // along the way, including the cast, falls through to "".
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[])null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[])null);
            // The handle's runtime class is used as the parameter type for the lookup.
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long)getSerialNumberForUser.invoke(userManager, myUserHandle);
            return (userSerial != null) ? String.valueOf(userSerial) : "";
        }
        catch (Exception ignored) {}

        return "";
    }

}
