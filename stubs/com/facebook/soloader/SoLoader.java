// Stand-in for SoLoader: there are no native libraries to load on the JVM.
package com.facebook.soloader;

import android.content.Context;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;

public class SoLoader {
  public static void init(Context context, OpenSourceMergedSoMapping mapping) {}
}
