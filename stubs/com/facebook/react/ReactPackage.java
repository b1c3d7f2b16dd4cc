// Stand-in for React Native's ReactPackage: a source of native modules.
package com.facebook.react;

/**
 * Empty here; React Native's interface declares createNativeModules and createViewManagers.
 */
public interface ReactPackage {}
