// Stand-in for React Native's ReactHost: makes the app's one React context and tells it the
// current activity. The JS engine itself is not run; the JS side is whoever listens on the context.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ReactHost {
  private final ReactNativeHost mReactNativeHost;
  private ReactApplicationContext mReactContext;

  public ReactHost(ReactNativeHost reactNativeHost) {
    mReactNativeHost = reactNativeHost;
  }

  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  public ReactContext getCurrentReactContext() {
    return mReactContext;
  }

  /** Makes the React context once, with the app's packages. */
  public void start() {
    if (mReactContext == null) {
      Application application = mReactNativeHost.getApplication();
      mReactContext = new ReactApplicationContext(application, mReactNativeHost.getPackages());
    }
  }

  public void onHostResume(Activity activity) {
    start();
    mReactContext.setCurrentActivity(activity);
  }

  public void onHostPause(Activity activity) {
    if (mReactContext != null && mReactContext.getCurrentActivity() == activity) {
      mReactContext.setCurrentActivity(null);
    }
  }
}
