package net.cyronor.android.g3watchdog;

import android.content.DialogInterface;
import android.os.Build;

import java.io.IOException;

public final class HuaweiProtectedAppsHelper$2
  implements DialogInterface.OnClickListener
{
  final HuaweiProtectedAppsHelper helper;

  public HuaweiProtectedAppsHelper$2(HuaweiProtectedAppsHelper helper)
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
