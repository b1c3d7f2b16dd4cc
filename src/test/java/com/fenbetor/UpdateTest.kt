/*
 * Drives NativeAndroidModule's update flow end to end. startDownloadApk fetches an APK from a
 * local server, rejects a signer that differs from the installed app's, and shows progress in a
 * notification. It also fires onEventReminderListener events and opens the installer through the
 * FileProvider. The server serves files from target/apk and answers /gone with a 404 page. For any
 * other missing file it sends 1 KB of a declared 4096 and then waits on hold. installedAndAllowed
 * gives the installed app update.apk's signer and grants install permission, and download waits
 * for an onDownload event.
 */
package com.fenbetor

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import com.fenbetor.custom.NativeAndroidModule
import com.sun.net.httpserver.HttpServer
import com.tendcloud.tenddata.TalkingDataSDK
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
  private val js = Js()
  private val module = js.module<NativeAndroidModule>("NativeAndroid")
  /**
   * Downloads land here in the external cache, which the installer URI addresses through the
   * provider's external_cache root.
   */
  private val apk = File(js.app.externalCacheDir, "utcook/recipe-app.apk")
  /**
   * Keeps a stalled response open; stop counts it down so the handler thread can finish before the
   * server stops.
   */
  private val hold = CountDownLatch(1)
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
      if (ex.requestURI.path == "/gone") {
        val page = "not found".toByteArray()
        ex.sendResponseHeaders(404, page.size.toLong())
        ex.responseBody.use { it.write(page) }
        return@createContext
      }
      val file = File("target/apk" + ex.requestURI.path)
      // A missing file declares 4096 bytes but sends only 1024, then waits up to 10 s, so its
      // download stays in progress; the /slow test relies on this.
      ex.sendResponseHeaders(200, if (file.isFile) file.length() else 4096)
      ex.responseBody.use { out -> if (file.isFile) file.inputStream().use { it.copyTo(out) } else { out.write(ByteArray(1024)); out.flush(); hold.await(10, TimeUnit.SECONDS) } }
    }
    start()
  }

  @After
  fun stop() {
    hold.countDown()
    server.stop(0)
  }

  /** The device as installed from update.apk, signed with the app's key; install may start. */
  private fun installedAndAllowed() {
    val pm = js.app.packageManager
    // The installed signer is read from update.apk through the archive package manager, which
    // makes update.apk the matching download. !! fails if that file is missing or unsigned.
    shadowOf(pm).getInternalMutablePackageInfo(js.app.packageName).signingInfo =
        pm.getPackageArchiveInfo(File("target/apk/update.apk").absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
    shadowOf(pm).setCanRequestPackageInstalls(true)
  }

  private fun download(name: String) {
    module.startDownloadApk("http://127.0.0.1:${server.address.port}/$name")
    settle()
  }

  private fun settle(seconds: Int = 10) {
    val end = System.currentTimeMillis() + seconds * 1000
    // Waits up to the limit for any event containing onDownload, idling the main looper every 20
    // ms, then idles once more so work posted alongside that event also runs.
    while (js.events.none { "onDownload" in it } && System.currentTimeMillis() < end) { js.idle(); Thread.sleep(20) }
    js.idle()
  }

  private fun nextStarted(): Intent? = shadowOf(js.app).nextStartedActivity

  private fun assertInstallerStarted() {
    val intent = nextStarted()!!
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The installer receives a FileProvider content URI under the external_cache root, not a file
    // path.
    assertEquals("content://com.taltalia.provider/external_cache/utcook/recipe-app.apk", intent.data.toString())
    assertEquals("application/vnd.android.package-archive", intent.type)
  }

  @Test
  fun anApkSignedLikeTheAppIsDownloadedAndInstalled() {
    installedAndAllowed()
    download("update.apk")
    // Progress reaches 100 and success is the last event; the one notification is on the
    // update_app channel and ends at 100.
    assertTrue(js.events.contains("onEventReminderListener {\"progress\":100}"))
    assertEquals("onEventReminderListener {\"onDownloadSuccess\":\"success\"}", js.events.last())
    assertInstallerStarted()
    val notification = shadowOf(js.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("update_app", notification.channelId)
    assertEquals(100, notification.extras.getInt("android.progress"))
  }

  @Test
  fun installApkAndTheNotificationTapStartTheInstallerOnceDownloaded() {
    module.installApk()
    // installApk before any download starts nothing.
    assertNull(nextStarted())
    installedAndAllowed()
    download("update.apk")
    // Discards the installer that the download itself started, so the next check sees only the one
    // installApk starts.
    nextStarted()
    module.installApk()
    assertInstallerStarted()
    // Tapping the download notification starts the installer again once the looper is idled.
    shadowOf(js.app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent.send()
    js.idle()
    assertInstallerStarted()
  }

  @Test
  fun leavingTheAppCancelsTheDownload() {
    installedAndAllowed()
    module.startDownloadApk("http://127.0.0.1:${server.address.port}/slow")
    val end = System.currentTimeMillis() + 5000
    // Waits for the first progress event, which the stalled response allows after its first
    // kilobyte, before pausing.
    while (js.events.none { "progress" in it } && System.currentTimeMillis() < end) Thread.sleep(20)
    // Pausing the activity mid-download ends it with onDownloadFailed error.
    js.controller.pause()
    settle(3)
    assertEquals("onEventReminderListener {\"onDownloadFailed\":\"error\"}", js.events.last())
  }

  @Test
  fun theSettingsScreenAsksForTheInstallPermissionAndOnlyAGrantGoesOn() {
    module.startDownloadApk("http://127.0.0.1:${server.address.port}/update.apk")
    // Without the install permission, the download first opens the unknown-apps settings screen
    // for a result, addressed to the app's package.
    val screen = shadowOf(js.controller.get()).nextStartedActivityForResult
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.intent.action)
    assertEquals("package:com.taltalia", screen.intent.dataString)
    // Returning without a grant reports the no-permission failure as the only event.
    shadowOf(js.controller.get()).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
    assertEquals("onEventReminderListener {\"onDownloadFailed\":\"无权限\"}", js.events.single())
    // Granted there, the screen is left with back, which answers RESULT_CANCELED too.
    js.events.clear()
    installedAndAllowed()
    // The same RESULT_CANCELED, now with the permission granted, lets the download go on to
    // success.
    shadowOf(js.controller.get()).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
    settle()
    assertEquals("onEventReminderListener {\"onDownloadSuccess\":\"success\"}", js.events.last())
  }

  @Test
  fun anErrorPageFailsAndKeepsTheApkDownloadedBefore() {
    installedAndAllowed()
    download("update.apk")
    js.events.clear()
    // A 404 page fails the new download but keeps the APK downloaded before in place.
    download("gone")
    assertEquals(listOf("onEventReminderListener {\"onDownloadFailed\":\"error\"}"), js.events)
    assertTrue(apk.exists())
  }

  @Test
  fun anApkOfAnotherSignerOrAnUnreachableServerFailsAndLeavesNoFile() {
    installedAndAllowed()
    // An APK signed by another key is deleted, toasts the failure text, leaves no notification and
    // starts no installer.
    download("other-signer.apk")
    assertFalse(apk.exists())
    assertEquals("更新失败", ShadowToast.getTextOfLatestToast())
    assertTrue(shadowOf(js.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    assertEquals("onEventReminderListener {\"onDownloadFailed\":\"error\"}", js.events.last())
    assertNull(nextStarted())
    js.events.clear()
    // With the server stopped, the connection fails and reports error too.
    server.stop(0)
    download("update.apk")
    assertEquals("onEventReminderListener {\"onDownloadFailed\":\"error\"}", js.events.last())
  }

  @Test
  fun gpsLocationSettingsAndTalkingData() {
    val location = shadowOf(js.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    // GPS provider state is read live, so toggling it flips isGpsEnable each time.
    location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    assertFalse(module.isGpsEnable())
    location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    assertTrue(module.isGpsEnable())
    module.navigateLocationSetting()
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted()!!.action)
    module.enableTDReportUncaughtExceptions()
    // The TalkingDataSDK flag for reporting uncaught exceptions must be set after the call.
    assertTrue(TalkingDataSDK.isReportUncaughtExceptions())
  }
}
