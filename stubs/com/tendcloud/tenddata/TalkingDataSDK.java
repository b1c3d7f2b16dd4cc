// Stand-in for the TalkingData analytics SDK: nothing is reported; it only shows what was asked.
package com.tendcloud.tenddata;

import android.util.Log;

public class TalkingDataSDK {
  private static boolean sReportUncaughtExceptions;

  public static void setReportUncaughtExceptions(boolean enabled) {
    sReportUncaughtExceptions = enabled;
    Log.i("TalkingDataSDK", "reportUncaughtExceptions=" + enabled);
  }

  public static boolean isReportUncaughtExceptions() {
    return sReportUncaughtExceptions;
  }
}
