/*
 * Lets React Native find the push module by name and describes it as a TurboModule that is not
 * created at startup.
 */
package com.fenbetor.aliyunPush

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NativeALiYunPushManagerPackage : TurboReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == NativeALiYunPushManagerModule.NAME) {
      NativeALiYunPushManagerModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      NativeALiYunPushManagerModule.NAME to ReactModuleInfo(
              name = NativeALiYunPushManagerModule.NAME,
              className = NativeALiYunPushManagerModule.NAME,
              canOverrideExistingModule = false,
              needsEagerInit = false,
              hasConstants = true,
              isCxxModule = false,
              isTurboModule = true
      )
    )
  }
}
