/*
 * Gives JavaScript Android-only actions: starting an APK download and install through
 * MainActivity, checking GPS, opening location settings, and enabling TalkingData crash reporting.
 * Native code calls sendEventReminder to push data to a JavaScript listener. The companion object
 * keeps the most recently constructed context for code outside the module.
 */
package com.fenbetor.custom

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.tendcloud.tenddata.TalkingDataSDK
import com.fenbetor.MainActivity
import com.fenbetor.NativeAndroidSpec

class NativeAndroidModule internal constructor(val reactContext: ReactApplicationContext) :
  NativeAndroidSpec(reactContext) {

  companion object {
    const val NAME = "NativeAndroid"
    lateinit var mReactApplicationContext: ReactApplicationContext
      private set
  }

  init {
    mReactApplicationContext = reactContext
  }
  override fun getName(): String {
    return NAME
  }

  public override fun startDownloadApk(url: String) {
    // With no current activity, or one that is not MainActivity, the call does nothing and reports
    // nothing back.
    val activity = getCurrentActivity()
    if (activity is MainActivity) {
      activity.startUpdate(url)
    }
  }

  public override fun installApk() {
    val activity = getCurrentActivity()
    if (activity is MainActivity) {
      activity.afterInstallPermission();
    }
  }

  public override fun isGpsEnable(): Boolean {
    val locationManager = reactContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager;
    // Checks only the GPS provider, so network-based location being on still gives false.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  public override fun navigateLocationSetting() {
    val intent = Intent();
    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
    // Precondition: a current activity must exist, since the !! throws NullPointerException when
    // there is none.
    getCurrentActivity()!!.startActivity(intent);
  }

  public override fun enableTDReportUncaughtExceptions() {
    TalkingDataSDK.setReportUncaughtExceptions(true)
  }

  /**
   * For native code to call; forwards param, which may be null, to the JavaScript event reminder
   * listener.
   */
  fun sendEventReminder(param: ReadableMap?) {
    emitOnEventReminderListener(param)
  }
}
