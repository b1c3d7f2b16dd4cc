/*
 * Configures the React Native host. It combines the autolinked packages with five app packages,
 * uses "index" as the JS entry module, and takes developer support, new architecture and Hermes
 * settings from BuildConfig. reactHost is built from the same reactNativeHost. onCreate
 * initializes SoLoader before the new-architecture entry point loads native code.
 */
package com.fenbetor

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.PackageList
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.talkingdata.sdk.TalkingDataSDKPackage
import com.fenbetor.aliyunPush.NativeALiYunPushManagerPackage
import com.fenbetor.custom.NativeAndroidPackage
import com.fenbetor.custom.NativeCustomPackage
import com.wechatlib.WeChatLibPackage

class MainApplication : Application(), ReactApplication {

  private val mReactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): MutableList<ReactPackage> {
          // PackageList supplies the autolinked packages; the five below are appended in this
          // order.
          val packages = PackageList(this).packages
          
          packages.add(NativeCustomPackage())
          packages.add(NativeAndroidPackage())
          packages.add(NativeALiYunPushManagerPackage())
          packages.add(TalkingDataSDKPackage())
          packages.add(WeChatLibPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        // Developer support such as the dev menu and bundler loading is enabled only in debug
        // builds.
        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

        override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
        override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
      }

  override val reactNativeHost: ReactNativeHost
    get() = mReactNativeHost

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Must run before any React native library loads; the merged mapping resolves libraries packed
    // into a shared object.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load()
    }
  }
}
