/*
 * Turns the push SDK's notification and message callbacks into React maps and passes them to the
 * push module's sendAliPush, tagged onNotification or onMessage.
 */
package com.fenbetor.aliyunPush

import android.content.Context
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.model.CPushMessage
import com.facebook.react.bridge.Arguments

/**
 * The receiver the push service delivers to: hands each notification and message to JS through
 * the push module's sendAliPush.
 */
class AliyunPushMessageReceiver : MessageReceiver() {
  override fun onNotification(context: Context, title: String, summary: String, extraMap: Map<String, String>) {
    val extras = Arguments.createMap()
    // Extras are copied key by key into a nested map, so JS receives them under extras beside
    // title and summary.
    extraMap.forEach { (key, value) -> extras.putString(key, value) }
    val map = Arguments.createMap()
    map.putString("title", title)
    map.putString("summary", summary)
    map.putMap("extras", extras)
    module().sendAliPush("onNotification", map)
  }

  override fun onMessage(context: Context, message: CPushMessage) {
    val map = Arguments.createMap()
    map.putString("title", message.title)
    map.putString("content", message.content)
    module().sendAliPush("onMessage", map)
  }

  /**
   * Looks the module up on each delivery through the context held on
   * NativeALiYunPushManagerModule, so that context must be set before pushes arrive.
   */
  private fun module() = NativeALiYunPushManagerModule.context
    .getNativeModule(NativeALiYunPushManagerModule.NAME) as NativeALiYunPushManagerModule
}
