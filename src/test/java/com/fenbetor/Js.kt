package com.fenbetor

import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Boots the app as the Android host does and plays the JS side: events, promises, callbacks. */
class Js {
  val app = RuntimeEnvironment.getApplication()
  /**
   * The activity is set up before the context is read; the React context exists only once setup
   * has run.
   */
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val context: ReactContext = (app as ReactApplication).reactHost!!.currentReactContext!!
  /**
   * Events may arrive on background threads while the test reads the list.
   */
  val events = CopyOnWriteArrayList<String>()

  init {
    // FileProvider keeps each authority's folders for the process; each test has other folders.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    // Robolectric leaves the package manager's install permission set by an earlier test while the
    // archive-reading package manager stands in for its own; a fresh app has none.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    // Each event is recorded as "name payload", e.g. "onAliyunPushMessageListener {...}".
    context.setJSEventListener { events.add("${it[0]} ${it[1]}") }
  }

  /**
   * The cast is unchecked; a wrong type only fails where the result is used.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String): T = context.getNativeModule(name) as T

  /**
   * Runs only tasks posted to the main looper; background work keeps its own pace.
   */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** A JS promise or callback that records how it was settled, e.g. "resolve x" or "reject CODE". */
  class Answer : Promise, Callback {
    // Promises and callbacks may be settled from other threads.
    val values = CopyOnWriteArrayList<String>()
    override fun resolve(value: Any?) { values.add("resolve $value") }
    override fun reject(code: String, message: String?) { values.add("reject $code") }
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    // Callback arguments are joined with spaces, e.g. (true, "bind account x success") gives "true
    // bind account x success".
    override fun invoke(vararg args: Any?) { values.add(args.joinToString(" ")) }
  }
}
