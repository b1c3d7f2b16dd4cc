// Stand-in for React Native's DefaultReactHost: one React host for the app's React Native host.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
  private var reactHost: ReactHost? = null

  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
    val host = reactHost
    if (host != null && host.reactNativeHost === reactNativeHost) return host
    return ReactHost(reactNativeHost).also { reactHost = it }
  }
}
