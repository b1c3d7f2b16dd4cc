// Stand-in for React Native's ReactActivityDelegate: starts the React host and shows the root view
// running the main component.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactRootView mReactRootView;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public ReactRootView getReactRootView() {
    return mReactRootView;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  void onCreate() {
    ((ReactActivity) mActivity).getReactHost().start();
    mReactRootView = createRootView();
    mReactRootView.startReactApplication(mMainComponentName);
    mActivity.setContentView(mReactRootView);
  }
}
