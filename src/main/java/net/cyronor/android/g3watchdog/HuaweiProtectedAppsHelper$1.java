package net.cyronor.android.g3watchdog;

import android.widget.CompoundButton;

public final class HuaweiProtectedAppsHelper$1
  implements CompoundButton.OnCheckedChangeListener
{
  final HuaweiProtectedAppsHelper helper;

  public HuaweiProtectedAppsHelper$1(HuaweiProtectedAppsHelper helper)
  {
      this.helper = helper;
  }
  @Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Checked means "don't tell me again". Unchecking stores false again.
      helper.setSkipMessage(isChecked);
  }
}
