// Stand-in for React Native's ReadableMap: a map handed between native code and JS.
package com.facebook.react.bridge;

/**
 * Empty here; React Native's interface declares getters such as getString and hasKey.
 */
public interface ReadableMap {}
