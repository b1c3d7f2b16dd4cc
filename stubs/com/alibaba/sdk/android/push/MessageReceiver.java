// Stand-in for the Alibaba Cloud push SDK's MessageReceiver: the app's receiver base class. The SDK
// delivers a push as the broadcast ACTION, with extra "type" ("notification" or "message") and
// "title", then "summary" and "extraMap" (a HashMap of strings) or "content"; this turns it into
// onNotification or onMessage.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.alibaba.sdk.android.push.model.CPushMessage;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
  public static final String ACTION = "com.alibaba.sdk.android.push.RECEIVE";

  @Override
  @SuppressWarnings({"unchecked", "deprecation"})
  public void onReceive(Context context, Intent intent) {
    String title = intent.getStringExtra("title");
    if ("notification".equals(intent.getStringExtra("type"))) {
      onNotification(context, title, intent.getStringExtra("summary"),
          (Map<String, String>) intent.getSerializableExtra("extraMap"));
    } else if ("message".equals(intent.getStringExtra("type"))) {
      onMessage(context, new CPushMessage(title, intent.getStringExtra("content")));
    }
  }

  protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

  protected abstract void onMessage(Context context, CPushMessage message);
}
