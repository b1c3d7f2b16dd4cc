// Stand-in for the Alibaba Cloud push SDK's CloudPushService: no push server is reached; register
// gives the device an id, and accounts can be bound once registered.
package com.alibaba.sdk.android.push;

import android.content.Context;
import java.util.UUID;

public class CloudPushService {
  private String mDeviceId = "";
  private String mAccount;

  public String getDeviceId() {
    return mDeviceId;
  }

  /**
   * Runs synchronously with a local id; the SDK asks its server.
   */
  public void register(Context context, CommonCallback callback) {
    if (mDeviceId.isEmpty()) {
      mDeviceId = UUID.randomUUID().toString().replace("-", "");
    }
    callback.onSuccess("register success, deviceId:" + mDeviceId);
  }

  public void bindAccount(String account, CommonCallback callback) {
    if (mDeviceId.isEmpty()) {
      callback.onFailed("DEVICE_NOT_REGISTERED", "the device is not registered");
      return;
    }
    mAccount = account;
    callback.onSuccess("bind account " + account + " success");
  }

  public void unbindAccount(CommonCallback callback) {
    if (mDeviceId.isEmpty()) {
      callback.onFailed("DEVICE_NOT_REGISTERED", "the device is not registered");
      return;
    }
    String account = mAccount;
    mAccount = null;
    callback.onSuccess("unbind account " + account + " success");
  }
}
