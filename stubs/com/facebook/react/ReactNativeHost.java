// Stand-in for React Native's ReactNativeHost: the app's package list and settings.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public Application getApplication() {
    return mApplication;
  }

  public abstract boolean getUseDeveloperSupport();

  protected String getJSMainModuleName() {
    return "index.android";
  }

  protected abstract List<ReactPackage> getPackages();
}
