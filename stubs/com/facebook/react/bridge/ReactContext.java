// Stand-in for React Native's ReactContext: knows the current activity, serves each native module
// once by name from the app's packages, and hands events to the JS side, which is the listener set
// by whoever plays JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final List<ReactPackage> mPackages;
  private final Map<String, NativeModule> mModules = new HashMap<>();
  private Activity mCurrentActivity;
  private volatile Callback mJSEventListener;

  public ReactContext(Context base, List<ReactPackage> packages) {
    super(base);
    mPackages = packages;
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    mCurrentActivity = activity;
  }

  /** Sets the JS side's listener, called with (eventName, value) for each event. */
  public void setJSEventListener(Callback listener) {
    mJSEventListener = listener;
  }

  void emit(Object... args) {
    Callback listener = mJSEventListener;
    if (listener != null) {
      listener.invoke(args);
    }
  }

  public synchronized NativeModule getNativeModule(String name) {
    NativeModule module = mModules.get(name);
    for (int i = 0; module == null && i < mPackages.size(); i++) {
      if (mPackages.get(i) instanceof TurboReactPackage) {
        module = ((TurboReactPackage) mPackages.get(i)).getModule(name, (ReactApplicationContext) this);
      }
    }
    if (module != null) {
      mModules.put(name, module);
    }
    return module;
  }

  /** A JS module's calls are events to the JS side, named by the method's first argument. */
  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          // The method name is ignored; React Native calls the JS method of that name.
          emit(args);
          return null;
        });
  }
}
