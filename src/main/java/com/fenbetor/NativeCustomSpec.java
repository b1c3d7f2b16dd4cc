/*
 * Declares the contract of the NativeCustom React Native module. A concrete subclass implements
 * the orientation, file, image and channel operations that JavaScript calls. Most of them settle a
 * Promise, which JavaScript receives as a promise.
 */
package com.fenbetor;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeCustomSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeCustom";

  public NativeCustomSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void lockToPortrait();

  @ReactMethod
  public abstract void lockToLandscapeLeft();

  /**
   * The file is written to a plain path. The Uri variant below takes a directory URI and a
   * separate file name instead.
   */
  @ReactMethod
  public abstract void downloadFileToPath(String url, String path, Promise promise);

  @ReactMethod
  public abstract void downloadFileToUri(String url, String directoryUri, String fileName, Promise promise);

  @ReactMethod
  public abstract void writeTextToCacheFile(String text, String fileName, Promise promise);

  @ReactMethod
  public abstract void exportImageToPath(String imageUri, String path, Promise promise);

  @ReactMethod
  public abstract void exportImageToUri(String imageUri, String directoryUri, String fileName, Promise promise);

  @ReactMethod
  public abstract void saveImageToAlbum(String imageUri, String albumName, Promise promise);

  /**
   * This is the only synchronous method here. JavaScript gets the String directly while its thread
   * waits.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getChannelId();

  @ReactMethod
  public abstract void getFileSize(String path, Promise promise);

  @ReactMethod
  public abstract void openFile(String path, Promise promise);

  @ReactMethod
  public abstract void openFileDirectory(String path, Promise promise);

  /**
   * This method takes no input, so the Promise is its only way to return the paths.
   */
  @ReactMethod
  public abstract void getCommonExportPaths(Promise promise);
}
