// Stand-in for React Native's ReactApplication: the app hands the host its React Native host and React host.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}
