/*
 * Declares the contract of the NativeAndroid React Native module. A concrete subclass supplies the
 * device actions called from JavaScript and raises reminder events through the final emit helper.
 */
package com.fenbetor;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeAndroidSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeAndroid";

  public NativeAndroidSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  protected final void emitOnEventReminderListener(ReadableMap value) {
    mEventEmitterCallback.invoke("onEventReminderListener", value);
  }

  @ReactMethod
  public abstract void enableTDReportUncaughtExceptions();

  /**
   * Because this method is marked blocking synchronous, JavaScript gets the boolean as a direct
   * return value while its thread waits. Every other method here runs asynchronously and returns
   * nothing.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isGpsEnable();

  @ReactMethod
  public abstract void navigateLocationSetting();

  @ReactMethod
  public abstract void installApk();

  @ReactMethod
  public abstract void startDownloadApk(String url);
}
