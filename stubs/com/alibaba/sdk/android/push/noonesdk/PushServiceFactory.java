// Stand-in for the Alibaba Cloud push SDK's PushServiceFactory: one push service per app (a new
// app, as in each Robolectric test, starts unregistered).
package com.alibaba.sdk.android.push.noonesdk;

import android.app.ActivityThread;
import android.content.Context;
import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
  private static Context sContext;
  private static CloudPushService sService = new CloudPushService();

  public static void init(Context context) {
    serviceOf(context.getApplicationContext());
  }

  public static CloudPushService getCloudPushService() {
    return serviceOf(ActivityThread.currentApplication());
  }

  private static CloudPushService serviceOf(Context app) {
    if (sContext != app) {
      sContext = app;
      sService = new CloudPushService();
    }
    return sService;
  }
}
