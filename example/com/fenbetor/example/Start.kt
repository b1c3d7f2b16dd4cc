/*
 * Runs the app inside Robolectric as one JUnit test that is driven by system properties. run
 * builds MainActivity, takes the React context, maps the device folders, may start the local
 * download server, and then plays each call from -Dcalls in order. A call goes either to device,
 * which changes device state, or to callModule, which finds a @ReactMethod by reflection and fills
 * its arguments from JSON. settle follows every call and idles the main looper while showDevice
 * prints anything new. The *Seen fields record what has already been printed, so each step reports
 * only its own effects.
 */
package com.fenbetor.example

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import com.alibaba.sdk.android.push.MessageReceiver
import com.android.externalstorage.ExternalStorageProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.fenbetor.MainActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver.InsertStatement
import org.robolectric.shadows.ShadowContentResolver.UpdateStatement
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The start command: boots the app under Robolectric as the Android host does, then plays the JS
 * side. `-Dcalls` is a JSON list of calls `[module, method, args...]`; a call on the module
 * `device` is a device action instead (see [device]). Every return value, callback, resolve,
 * reject and event is printed, then what the device shows.
 * A string argument may name the device's folders and the download server in braces: `{cache}`,
 * `{files}`, `{externalCache}`, `{externalFiles}`, `{external}` (external storage) and `{server}`,
 * the base URL of a server on 127.0.0.1 that serves the folder given by `-Dserve=<folder>`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  /**
   * Taken at construction, before any activity exists; run casts it to ReactApplication to reach
   * the React host.
   */
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Set in run before the first call; device and showDevice both use it, so neither may run before
   * setup.
   */
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var context: ReactContext
  /**
   * How many of Robolectric's recorded broadcasts have been printed; showDevice drops that many
   * from the front of the list and then stores the list's new size.
   */
  private var broadcastsSeen = 0
  /**
   * Compared with ShadowToast.shownToastCount; only the latest toast's text is printed, so two
   * toasts within one showDevice pass print once.
   */
  private var toastsSeen = 0
  /**
   * Notification id mapped to its described text from the last pass; a changed text prints again
   * and a missing id prints as cancelled.
   */
  private var notificationsSeen = mapOf<Int, String>()
  /**
   * Same counting scheme as broadcastsSeen, for the content resolver's recorded insert and update
   * statements.
   */
  private var rowsSeen = 0
  /**
   * Starts at -1, the value of ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so nothing prints
   * until the activity requests another orientation.
   */
  private var orientationSeen = -1
  /**
   * Maps a placeholder name to a path; callModule replaces {name} in string arguments with it. It
   * is filled once in run, and server is added only when -Dserve is given.
   */
  private val places = mutableMapOf<String, String>()
  /**
   * Stays null when no folder is served; run stops it after the last call.
   */
  private var server: HttpServer? = null
  /**
   * The last install-unknown-apps settings intent that showDevice saw. installPermission answers
   * it once and clears it, so a second answer without a new screen only changes the permission.
   */
  private var settingsScreen: Intent? = null

  @Test
  fun run() {
    // A missing or blank property means no calls, so the run only boots and reports. Each element
    // must itself be an array, or getJSONArray throws.
    val calls = JSONArray(System.getProperty("calls")?.ifBlank { null } ?: "[]")
    println("application ${app.javaClass.name}, package ${app.packageName}")
    // setup drives the activity through create, start, resume and visible, which also brings up
    // the React host read below.
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val delegate = controller.get().reactActivityDelegate
    println("activity ${controller.get().javaClass.name} started: component ${delegate.mainComponentName}, " +
        "root view ${delegate.reactRootView.javaClass.simpleName}")
    // Both !! assume setup left a host with a current context; otherwise the run stops here with a
    // NullPointerException.
    context = (app as ReactApplication).reactHost!!.currentReactContext!!
    // Each event JS would receive is printed as its name and first payload; getOrNull prints null
    // for an event without a payload.
    context.setJSEventListener { args -> show("event ${args[0]} ${args.getOrNull(1)}") }
    for (name in listOf("NativeCustom", "NativeAndroid", "NativeALiYunPushManager")) {
      println("module $name served by ${context.getNativeModule(name)?.javaClass?.name}")
    }
    // Makes Environment's public directories lie under the same external storage directory that
    // {external} names.
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
    // Each folder is read once here; !! ends the run if any of them, such as an external one, is
    // unavailable.
    places += mapOf("cache" to app.cacheDir, "files" to app.filesDir, "externalCache" to app.externalCacheDir,
        "externalFiles" to app.getExternalFilesDir(null), "external" to Environment.getExternalStorageDirectory())
        .mapValues { it.value!!.path }
    // A blank -Dserve counts as none.
    System.getProperty("serve")?.ifBlank { null }?.let { places["server"] = serve(File(it)) }
    println("device folders $places")
    Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(ExternalStorageProvider.declaration())
    // Settles the startup output first, so the first call's report holds only that call's effects.
    settle()
    for (i in 0 until calls.length()) {
      val call = calls.getJSONArray(i)
      println("> $call")
      // Calls run strictly in order and each is followed by settle, so one call's asynchronous
      // effects print before the next call starts, unless settle reaches its 20 s cap.
      if (call.getString(0) == "device") device(call) else callModule(call)
      settle()
    }
    // Reached only after the last call settles; an exception from any call ends the run before
    // this line.
    server?.stop(0)
  }

  /** Serves the files of [folder] over HTTP on 127.0.0.1 (the download server); returns its base URL. */
  private fun serve(folder: File): String {
    // Port 0 lets the system pick a free port; the actual port is read back from http.address
    // below.
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    http.createContext("/") { exchange ->
      val file = File(folder, exchange.requestURI.path)
      // A path that names a directory or nothing at all answers 404 with no body.
      val bytes = if (file.isFile) file.readBytes() else null
      // A length of -1 tells HttpServer there is no body. Otherwise the exact size is declared, so
      // even a slow response has a fixed length.
      exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
      // "?slow" plays a slow network: the first kilobyte, then the rest five seconds later
      val first = if (bytes != null && exchange.requestURI.query == "slow") minOf(1024, bytes.size) else 0
      // With the query exactly "slow" and a 3000-byte file, 1024 bytes are written and flushed,
      // then after 5 s the other 1976. The sleep blocks the server's handler thread, not the test
      // thread.
      exchange.responseBody.use { out ->
        bytes?.let { out.write(it, 0, first); out.flush(); if (first > 0) Thread.sleep(5000); out.write(it, first, it.size - first) }
      }
    }
    http.start()
    server = http
    // The URL has no trailing slash, so calls write {server}/name.
    return "http://127.0.0.1:${http.address.port}".also { println("server $it serves $folder") }
  }

  /**
   * The app installed from the APK file at [path]: its ApplicationInfo and PackageInfo name that
   * file, and the installed app's signer is that file's signer, as the package manager reads it.
   */
  private fun installApk(path: String) {
    // Both the application's own ApplicationInfo and the package manager's stored PackageInfo
    // point at the file, since code may read either.
    app.applicationInfo.sourceDir = path
    val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    installed.applicationInfo!!.sourceDir = path
    // Reads through the package manager's archive reader, so an unsigned, tampered or unreadable
    // file leaves the installed app with null signingInfo.
    installed.signingInfo = app.packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)?.signingInfo
  }

  /** Device actions; the README lists them. */
  private fun device(call: JSONArray) {
    // The second element picks the action and later elements are its arguments; a missing argument
    // makes getString throw.
    when (call.getString(1)) {
      "turn" -> {
        // Copies the current configuration and flips only the orientation: landscape becomes
        // portrait, and anything else becomes landscape.
        val config = Configuration(app.resources.configuration)
        config.orientation = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
          Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
        controller.configurationChange(config)
      }
      "pushNotification", "pushMessage" -> {
        // Built like the push SDK's own broadcast. The type extra selects a message, which carries
        // content, or a notification, which carries summary and extraMap.
        val push = Intent(MessageReceiver.ACTION).setPackage(app.packageName).putExtra("title", call.getString(2))
        if (call.getString(1) == "pushMessage") push.putExtra("type", "message").putExtra("content", call.getString(3))
        else push.putExtra("type", "notification").putExtra("summary", call.getString(3))
          .putExtra("extraMap", HashMap(call.optJSONObject(4)?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } }.orEmpty()))
        // The optional fifth element, a JSON object, becomes extraMap as a HashMap of strings.
        // Values are read with getString, so numbers arrive as text.
        app.sendBroadcast(push)
      }
      "install" -> installApk(call.getString(2))
      "installPermission" -> { // the user's answer on the install-unknown-apps settings screen, left with back
        // Any answer other than "allow" denies the permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(call.getString(2) == "allow")
        // RESULT_CANCELED is sent whatever the answer, as leaving with back does; only the
        // permission set above carries the answer. With no screen open, only the permission
        // changes.
        settingsScreen?.let { shadowOf(controller.get()).receiveResult(it, Activity.RESULT_CANCELED, null) }
        settingsScreen = null
      }
      "tapNotification" -> (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
          .lastOrNull()?.notification?.contentIntent?.send() ?: show("no notification to tap")
      "leave" -> controller.pause().stop()
      "gps" -> shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
          .setProviderEnabled(LocationManager.GPS_PROVIDER, call.getString(2) == "on")
      else -> show("unknown device action ${call.getString(1)}")
    }
  }

  /** Calls a module's JS method as JS would: by name, with JSON arguments, callbacks and promises. */
  private fun callModule(call: JSONArray) {
    // Prefixes every line that this call prints.
    val label = "${call.getString(0)}.${call.getString(1)}"
    // A missing module or method prints one line and skips the call instead of failing the run.
    val module: NativeModule = context.getNativeModule(call.getString(0))
        ?: return show("$label: no such module")
    // Matches by name among public methods whose name some class in the hierarchy declares with
    // @ReactMethod. With overloads, the first method reflection lists wins.
    val method = module.javaClass.methods.firstOrNull { m ->
      m.name == call.getString(1) && isReactMethod(module.javaClass, m.name)
    } ?: return show("$label: no such method")
    // JSON arguments start after the module and method names. Callback and Promise parameters
    // consume none, so ["m","f","a"] against f(String, Promise) passes "a" and a JsPromise.
    var next = 2
    // A missing or JSON null argument becomes null. Each {name} in a string argument is replaced
    // from places, so "{cache}/a.txt" becomes the cache path followed by /a.txt. Other JSON values
    // pass unchanged, so their types must already fit the parameter.
    val args = method.parameterTypes.map { type ->
      when (type) {
        Callback::class.java -> Callback { values -> show("$label callback ${JSONArray(values.toList())}") }
        Promise::class.java -> JsPromise(label)
        else -> call.opt(next++).takeUnless { it == JSONObject.NULL }
            ?.let { arg -> places.entries.fold(arg) { a, (k, v) -> if (a is String) a.replace("{$k}", v) else a } }
      }
    }
    // invoke throws when an argument's type does not fit the parameter, which ends the run.
    val result = method.invoke(module, *args.toTypedArray())
    // Only non-void methods print a return value; JSONObject.wrap turns collections and maps into
    // JSON.
    if (method.returnType != Void.TYPE) show("$label returned ${JSONObject.wrap(result)}")
  }

  /**
   * Walks up the superclasses, so a method annotated in a base class counts; interfaces are not
   * searched.
   */
  private fun isReactMethod(type: Class<*>?, name: String): Boolean =
    type != null && (type.declaredMethods.any { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) } ||
        isReactMethod(type.superclass, name))

  /**
   * Prints each settlement under the call's label. The three-argument reject prints like the
   * two-argument one and drops the throwable.
   */
  private inner class JsPromise(private val label: String) : Promise {
    override fun resolve(value: Any?) = show("$label resolve ${JSONObject.wrap(value)}")
    override fun reject(code: String, message: String?) = show("$label reject $code: $message")
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }

  /**
   * Callbacks and events may arrive on other threads; locking on this keeps their printed lines in
   * one order.
   */
  private fun show(line: String) = synchronized(this) { println("  $line") }

  /** Idles the main looper until nothing new has shown for a while (at most 20 s). */
  private fun settle() {
    // For example, new output every 500 ms keeps the loop going until the 20 s cap, while 800 ms
    // with nothing new ends it.
    val end = System.currentTimeMillis() + 20_000
    var quietSince = System.currentTimeMillis()
    while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 800) {
      // Runs every task now due on the main looper; the 50 ms sleep gives worker threads time to
      // post more.
      shadowOf(Looper.getMainLooper()).idle()
      if (showDevice()) quietSince = System.currentTimeMillis()
      Thread.sleep(50)
    }
  }

  /** Prints what the device newly shows; true when there was anything. */
  private fun showDevice(): Boolean {
    var shown = false
    val shadowApp = shadowOf(app)
    while (true) {
      // Drains every started activity in order, because nextStartedActivity removes each one it
      // returns.
      val intent = shadowApp.nextStartedActivity ?: break
      show("activity started: action ${intent.action}, data ${intent.data}, type ${intent.type}")
      // Kept so the installPermission action can answer this screen later.
      if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) settingsScreen = intent
      // A chooser carries its target in EXTRA_INTENT, and that target is printed indented beneath
      // the chooser.
      intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
          ?.let { show("  chooser of: action ${it.action}, data ${it.data}, type ${it.type}") }
      shown = true
    }
    val broadcasts = shadowApp.broadcastIntents
    for (intent in broadcasts.drop(broadcastsSeen)) {
      // Prints each extra as a key-value map; a broadcast without extras gets an empty suffix.
      show("broadcast ${intent.action} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
      shown = true
    }
    broadcastsSeen = broadcasts.size
    if (ShadowToast.shownToastCount() > toastsSeen) {
      toastsSeen = ShadowToast.shownToastCount()
      show("toast ${ShadowToast.getTextOfLatestToast()}")
      shown = true
    }
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notifications = shadowOf(manager).activeNotifications.associate { it.id to describe(it.notification) }
    // A new id, or a changed title, text or progress, prints again.
    for ((id, text) in notifications) if (notificationsSeen[id] != text) { show("notification $id: $text"); shown = true }
    for (id in notificationsSeen.keys - notifications.keys) { show("notification $id cancelled"); shown = true }
    notificationsSeen = notifications
    // Statements are listed in the order the resolver recorded them; only inserts and updates have
    // content values to print.
    @Suppress("DEPRECATION") val rows = shadowOf(app.contentResolver).statements
    for (row in rows.drop(rowsSeen)) {
      val values = (row as? InsertStatement)?.contentValues ?: (row as? UpdateStatement)?.contentValues
      // The statement class name is shortened, so InsertStatement prints as insert.
      show("content rows written: ${row.javaClass.simpleName.removeSuffix("Statement").lowercase()} ${row.uri} ${values ?: ""}")
      shown = true
    }
    rowsSeen = rows.size
    val orientation = controller.get().requestedOrientation
    if (orientation != orientationSeen) {
      // Only 0 and 1 have names here; any other value prints null in the brackets.
      show("activity orientation $orientation (${mapOf(0 to "landscape", 1 to "portrait")[orientation]})")
      orientationSeen = orientation
      shown = true
    }
    return shown
  }

  /**
   * Builds "title / text" and adds progress as current/max only when EXTRA_PROGRESS_MAX is above
   * zero. For example, 40 of 100 adds ", progress 40/100".
   */
  private fun describe(n: Notification): String {
    val extras = n.extras
    val progress = extras.getInt(Notification.EXTRA_PROGRESS_MAX).takeIf { it > 0 }
        ?.let { ", progress ${extras.getInt(Notification.EXTRA_PROGRESS)}/$it" } ?: ""
    return "${extras.getCharSequence(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)}$progress"
  }
}
