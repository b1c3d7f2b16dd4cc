/*
 * Bridges React Native calls to the Aliyun cloud push SDK and sends incoming push events back to
 * JavaScript. Constructing the module stores its React context in the companion object, and
 * initCloudPush reads the application context from there. initCloudPush is the only method here
 * that calls PushServiceFactory.init. Binding and unbinding report through the JavaScript callback
 * as (true, response) or (false, message). sendAliPush routes a native event name to one of two
 * emitters.
 */
package com.fenbetor.aliyunPush

import android.util.Log
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.fenbetor.NativeALiYunPushManagerSpec

class NativeALiYunPushManagerModule internal constructor(reactContext: ReactApplicationContext) :
  NativeALiYunPushManagerSpec(reactContext) {

  companion object {
    const val NAME = "NativeALiYunPushManager"
    /**
     * Set only by the init block, so reading it before any module is constructed throws
     * UninitializedPropertyAccessException; each new module instance overwrites it.
     */
    lateinit var context: ReactContext
      private set
  }

  init{
    Companion.context = reactContext
  }

  override fun getName(): String {
    return NAME
  }

  override fun bindAccount(account: String, callback: Callback) {
    PushServiceFactory.getCloudPushService().bindAccount(account, object : CommonCallback {
      override fun onSuccess(response: String) {
        // The callback fires once, success flag first, so JavaScript can branch on the first
        // argument.
        callback.invoke(true, response);
      }
      override fun onFailed(errorCode: String, errorMessage: String) {
        callback.invoke(false, "bind account failed. errorCode:$errorCode, errorMsg:$errorMessage");
      }
    })
  }

  override fun unbindAccount(callback: Callback) {
    PushServiceFactory.getCloudPushService().unbindAccount(object : CommonCallback {
      override fun onSuccess(response: String) {
        callback.invoke(true, response)
      }
      override fun onFailed(errorCode: String, errorMessage: String) {
        callback.invoke(false, "unbind account failed. errorCode:$errorCode, errorMsg:$errorMessage");
      }
    })
  }

  override fun getDeviceId(callback: Callback) {
    val deviceId = PushServiceFactory.getCloudPushService().deviceId
    // The id is the only argument, with no success flag, unlike bindAccount and unbindAccount.
    callback.invoke(deviceId);
  }

  override fun initCloudPush() {
    PushServiceFactory.init(context.applicationContext)
    // Registers with the application context rather than an activity; the outcome is only logged
    // and never reaches JavaScript.
    PushServiceFactory.getCloudPushService().register(context.applicationContext, object : CommonCallback {
      override fun onSuccess(response: String) {
        Log.d("初始化阿里云推送", "init cloudchannel success")
      }

      override fun onFailed(errorCode: String, errorMessage: String) {
        Log.d("初始化阿里云推送", "init cloudchannel failed -- errorcode:$errorCode -- errorMessage:$errorMessage")
      }
    })
  }

  // AliPush 的监听器
  fun sendAliPush(event: String, value: ReadableMap?) {
    // "onNotification" and "onMessage" each go to their own emitter with value passed as is, even
    // when null; any other name is only logged.
    when (event) {
      "onNotification" -> {
        emitOnAliyunPushNotiListener(value); return;
      }
      "onMessage" -> {
        emitOnAliyunPushMessageListener(value); return;
      }
      else -> Log.w("sendAliPush", "No Event Handler for event: $event");
    }

  }
}
