/*
 * Declares the contract of the NativeALiYunPushManager React Native module. A concrete subclass
 * implements the four abstract methods that JavaScript calls, and calls the two final emit helpers
 * to push notification and message payloads to JavaScript listeners.
 */
package com.fenbetor;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeALiYunPushManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeALiYunPushManager";

  public NativeALiYunPushManagerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  /**
   * The event name string must match the name JavaScript subscribes to. The map goes through the
   * emitter callback that the base module holds.
   */
  protected final void emitOnAliyunPushNotiListener(ReadableMap value) {
    mEventEmitterCallback.invoke("onAliyunPushNotiListener", value);
  }

  protected final void emitOnAliyunPushMessageListener(ReadableMap value) {
    mEventEmitterCallback.invoke("onAliyunPushMessageListener", value);
  }

  /**
   * These methods return void and run asynchronously, so results reach JavaScript only through the
   * Callback argument.
   */
  @ReactMethod
  public abstract void bindAccount(String account, Callback callback);

  @ReactMethod
  public abstract void getDeviceId(Callback callback);

  @ReactMethod
  public abstract void initCloudPush();

  @ReactMethod
  public abstract void unbindAccount(Callback callback);
}
