/*
 * Lets React Native find the module named NativeCustomModule.NAME and describes it as a
 * TurboModule that is not created at startup.
 */
package com.fenbetor.custom

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NativeCustomPackage : TurboReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == NativeCustomModule.NAME) {
      NativeCustomModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      NativeCustomModule.NAME to ReactModuleInfo(
              name = NativeCustomModule.NAME,
              className = NativeCustomModule.NAME,
              canOverrideExistingModule = false,
              needsEagerInit = false,
              isCxxModule = false,
              isTurboModule = true
      )
    )
  }
}
