// Stand-in for React Native's ReactApplicationContext: the app's React context.
package com.facebook.react.bridge;

import android.content.Context;
import com.facebook.react.ReactPackage;
import java.util.List;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context, List<ReactPackage> packages) {
    super(context.getApplicationContext(), packages);
  }
}
