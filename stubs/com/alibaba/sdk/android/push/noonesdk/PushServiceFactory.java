// Stand-in for the Alibaba Cloud push SDK's PushServiceFactory: one push service per app.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
  private static Context sContext;
  private static CloudPushService sService = new CloudPushService();

  public static void init(Context context) {
    if (sContext != context) {
      sContext = context;
      sService = new CloudPushService();
    }
  }

  public static CloudPushService getCloudPushService() {
    return sService;
  }
}
