/*
 * Checks that booting MainActivity under Robolectric through Js yields the expected component,
 * root view, current activity and three native modules by name. It also checks that a
 * configuration change is sent again as a broadcast.
 */
package com.fenbetor

import android.content.res.Configuration
import com.fenbetor.aliyunPush.NativeALiYunPushManagerModule
import com.fenbetor.custom.NativeAndroidModule
import com.fenbetor.custom.NativeCustomModule
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsAsTheHostStartsItAndServesTheModulesByName() {
    val js = Js()
    assertTrue(js.app is MainApplication)
    val delegate = js.controller.get().reactActivityDelegate
    assertEquals("fenbetor", delegate.mainComponentName)
    assertTrue(delegate.reactRootView is RNGestureHandlerEnabledRootView)
    // The React context must track the resumed activity as its current one.
    assertSame(js.controller.get(), js.context.currentActivity)
    assertTrue(js.context.getNativeModule("NativeCustom") is NativeCustomModule)
    assertTrue(js.context.getNativeModule("NativeAndroid") is NativeAndroidModule)
    assertTrue(js.context.getNativeModule("NativeALiYunPushManager") is NativeALiYunPushManagerModule)
    // Asking twice by the same name must return the same instance, so each module is created once
    // per context.
    assertSame(js.context.getNativeModule("NativeCustom"), js.context.getNativeModule("NativeCustom"))
  }

  @Test
  fun configurationChangeIsRebroadcast() {
    val js = Js()
    val config = Configuration(js.app.resources.configuration)
    config.orientation = Configuration.ORIENTATION_LANDSCAPE
    js.controller.configurationChange(config)
    // Reads the newest broadcast, so it must be the one sent for this change: action
    // onConfigurationChanged with the new configuration under newConfig.
    val broadcast = shadowOf(js.app).broadcastIntents.last()
    assertEquals("onConfigurationChanged", broadcast.action)
    @Suppress("DEPRECATION")
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, (broadcast.getParcelableExtra<Configuration>("newConfig"))!!.orientation)
  }
}
