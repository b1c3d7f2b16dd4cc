// Stand-in for React Native's ReactActivity: builds its delegate, which shows the root view, and
// tells the React host when it is the current activity.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  ReactHost getReactHost() {
    return ((ReactApplication) getApplication()).getReactHost();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactHost().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    getReactHost().onHostPause(this);
  }
}
