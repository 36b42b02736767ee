package net.cyronor.android.g3watchdog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.CompoundButton;

import java.io.IOException;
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

    /**
     * Stores the 'Don't tell me again' box as it is checked or unchecked.
     */
    public static final class SkipMessageCheckedListener
      implements CompoundButton.OnCheckedChangeListener
    {
      final HuaweiProtectedAppsHelper helper;

      public SkipMessageCheckedListener(HuaweiProtectedAppsHelper helper)
      {
          this.helper = helper;
      }
      @Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Checked means "don't tell me again". Unchecking stores false again.
          helper.setSkipMessage(isChecked);
      }
    }

    /**
     * Opens Huawei's protected apps screen through the shell's "am start" command.
     */
    public static final class OpenProtectedAppsClickListener
      implements DialogInterface.OnClickListener
    {
      final HuaweiProtectedAppsHelper helper;

      public OpenProtectedAppsClickListener(HuaweiProtectedAppsHelper helper)
      {
          this.helper = helper;
      }
      @Override public final void onClick(DialogInterface d, int which) {
          try {
              String cmd;
              // The --user option is added only on API 17 and up.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                  cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + helper.getUserSerial();
              }
              else {
                  cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
              }
              // exec starts the shell "am" command without waiting for it. Only an IOException from
              // exec is caught.
              Runtime.getRuntime().exec(cmd);
          }
          catch (IOException ignored) {}  //< system app does not exist
      }
    }

}
