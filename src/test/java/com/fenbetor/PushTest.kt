/*
 * Drives NativeALiYunPushManagerModule against the push SDK under Robolectric: device
 * registration, binding and unbinding an account, and notifications and messages that reach JS as
 * events. Pushes are broadcast to the app's MessageReceiver as the SDK does, and the main looper
 * is idled so events arrive before the assertions.
 */
package com.fenbetor

import android.content.Intent
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.fenbetor.aliyunPush.NativeALiYunPushManagerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val js = Js()
  private val push = js.module<NativeALiYunPushManagerModule>("NativeALiYunPushManager")
  /**
   * One Answer collects every callback in a test, in order.
   */
  private val answer = Js.Answer()

  /** The push server delivers to the app's receiver as the SDK would. */
  private fun deliver(type: String, vararg extras: Pair<String, java.io.Serializable>) {
    // Only type and the given extras are set, so title and summary or content must come in extras.
    val intent = Intent(MessageReceiver.ACTION).setPackage(js.app.packageName).putExtra("type", type)
    for ((key, value) in extras) intent.putExtra(key, value)
    js.app.sendBroadcast(intent)
    js.idle()
  }

  @Test
  fun initRegistersTheDeviceAndGivesItsId() {
    push.getDeviceId(answer)
    push.initCloudPush()
    push.getDeviceId(answer)
    val id = PushServiceFactory.getCloudPushService().deviceId
    assertNotEquals("", id)
    // Before init the id is empty; after init it is the service's registered id.
    assertEquals(listOf("", id), answer.values)
  }

  @Test
  fun bindsAnAccountAfterInit() {
    push.initCloudPush()
    push.bindAccount("user-1", answer)
    // Answer joins callback arguments with spaces, so a success arrives as true followed by the
    // message.
    assertEquals(listOf("true bind account user-1 success"), answer.values)
  }

  @Test
  fun unbindsTheBoundAccount() {
    push.initCloudPush()
    push.bindAccount("user-1", Js.Answer())
    push.unbindAccount(answer)
    // Unbinding reports the account that was bound earlier in the same test.
    assertEquals(listOf("true unbind account user-1 success"), answer.values)
  }

  @Test
  fun aNotificationReachesJs() {
    deliver("notification", "title" to "Dinner", "summary" to "ready", "extraMap" to hashMapOf("k" to "v"))
    // The notification's extraMap arrives nested under extras in the event payload.
    assertEquals(listOf("""onAliyunPushNotiListener {"title":"Dinner","summary":"ready","extras":{"k":"v"}}"""), js.events)
  }

  @Test
  fun aMessageReachesJs() {
    deliver("message", "title" to "Sync", "content" to "refresh")
    assertEquals(listOf("""onAliyunPushMessageListener {"title":"Sync","content":"refresh"}"""), js.events)
  }

  @Test
  fun bindAndUnbindBeforeInitCallBackTheFailure() {
    push.bindAccount("user-1", answer)
    push.unbindAccount(answer)
    val why = "failed. errorCode:DEVICE_NOT_REGISTERED, errorMsg:the device is not registered"
    // Without init, both calls still call back, each failing with the device-not-registered code.
    assertEquals(listOf("false bind account $why", "false unbind account $why"), answer.values)
  }
}
