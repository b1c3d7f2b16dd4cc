// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the native libraries it loads
// do not exist on the JVM, so there is nothing to load.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  fun load() {}
}
