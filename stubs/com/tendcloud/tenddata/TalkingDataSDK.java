// Stand-in for the TalkingData analytics SDK: nothing is reported; it only shows what was asked.
package com.tendcloud.tenddata;

public class TalkingDataSDK {
  private static boolean sReportUncaughtExceptions;

  public static void setReportUncaughtExceptions(boolean enabled) {
    sReportUncaughtExceptions = enabled;
    System.out.println("TalkingDataSDK: reportUncaughtExceptions=" + enabled);
  }

  public static boolean isReportUncaughtExceptions() {
    return sReportUncaughtExceptions;
  }
}
