/*
 * Registers NativeAndroidModule with React Native as a lazily built TurboModule. getModule builds
 * the module when asked for its name, and the info provider declares that same name so the host
 * knows to ask.
 */
package com.fenbetor.custom

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Serves "NativeAndroid" only; the string must match in getModule and the info map.
 */
class NativeAndroidPackage : TurboReactPackage() {
  /**
   * Any other name returns null, which leaves it to other packages; a matching name builds a new
   * module on every call.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == NativeAndroidModule.NAME) {
      NativeAndroidModule(reactContext)
    } else {
      null
    }

  /**
   * The module is not built eagerly and does not override an existing module of the same name; its
   * name also serves as its class name here.
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      NativeAndroidModule.NAME to ReactModuleInfo(
              name = NativeAndroidModule.NAME,
              className = NativeAndroidModule.NAME,
              canOverrideExistingModule = false,
              needsEagerInit = false,
              isCxxModule = false,
              isTurboModule = true
      )
    )
  }
}
