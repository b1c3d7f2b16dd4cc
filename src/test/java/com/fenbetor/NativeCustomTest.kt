/*
 * Exercises NativeCustomModule's file, download, export, open, channel and orientation methods as
 * JS would, each settling through a Js.Answer. Downloads come from a local HttpServer that serves
 * only /sheet.xlsx with the five-byte body sheet. Images are a four-byte file written to the
 * cache, and started activities are read back from the shadow application. Each test instance
 * builds a fresh Js, and stop ends the server after every test.
 */
package com.fenbetor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import com.android.externalstorage.ExternalStorageProvider
import com.fenbetor.custom.NativeCustomModule
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeCustomTest {
  /**
   * Built per test instance, so every test boots the app again with the FileProvider cache
   * cleared.
   */
  private val js = Js()
  private val custom = js.module<NativeCustomModule>("NativeCustom")
  private val external = Environment.getExternalStorageDirectory()
  /**
   * Bound to a free port at construction but started only by serve; stop runs after each test
   * either way.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  @After fun stop() = server.stop(0)

  /**
   * Expects exactly one settlement, so single throws if the method settled twice or had not
   * settled by the time it returned.
   */
  private fun ask(call: (Js.Answer) -> Unit) = Js.Answer().also(call).values.single()

  /** A server on 127.0.0.1 that serves "sheet" at /sheet.xlsx and nothing else. */
  private fun serve(): String {
    // Only the exact path /sheet.xlsx answers 200, so a URL with any suffix exercises the failure
    // path.
    server.createContext("/") { x ->
      val found = x.requestURI.path == "/sheet.xlsx"
      x.sendResponseHeaders(if (found) 200 else 404, if (found) 5 else -1)
      x.responseBody.use { if (found) it.write("sheet".toByteArray()) }
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
  }

  /**
   * Rewrites a four-byte photo.png in the cache on every call; copies are checked only by their
   * length of 4.
   */
  private fun image() = File(js.app.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }

  /**
   * Each call consumes one started activity from the shadow application.
   */
  private fun opened(): Intent = shadowOf(js.app).nextStartedActivity

  @Test
  fun writesTextToTheCacheUnderASafeNameAndSizesIt() {
    // The file lands in the cache under the given name, and getFileSize later resolves its 9 bytes
    // as a double.
    val path = ask { custom.writeTextToCacheFile("<p>hi</p>", "report.html", it) }.removePrefix("resolve ")
    assertEquals(File(js.app.cacheDir, "report.html").path, path)
    assertEquals("<p>hi</p>", File(path).readText())
    assertEquals("resolve 9.0", ask { custom.getFileSize(path, it) })
    assertEquals("reject FILE_SIZE_NOT_FOUND", ask { custom.getFileSize("$path.gone", it) })
    // Slashes and colons become underscores, and a blank name falls back to report_share.html.
    assertEquals("a_b_c.html", File(ask { custom.writeTextToCacheFile("x", "a/b:c.html", it) }).name)
    assertEquals("report_share.html", File(ask { custom.writeTextToCacheFile("x", " ", it) }).name)
  }

  @Test
  fun downloadsToAPathOrADefaultFolder() {
    val url = serve() + "/sheet.xlsx"
    val plain = File(js.app.filesDir, "a/plain.xlsx")
    // A plain path gets its missing parent folder a created.
    assertEquals("resolve $plain", ask { custom.downloadFileToPath(url, plain.path, it) })
    assertEquals("sheet", plain.readText())
    val downloads = js.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    assertEquals("resolve ${File(downloads, "x.xlsx")}", ask { custom.downloadFileToPath(url, "default://download/x.xlsx", it) })
    val documents = js.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
    assertEquals("resolve ${File(documents, "report_export.xlsx")}", ask { custom.downloadFileToPath(url, "default://documents/", it) })
    // A blank path rejects as invalid, while a 404 from the server rejects as a path error.
    assertEquals("reject DOWNLOAD_FILE_PATH_INVALID", ask { custom.downloadFileToPath(url, " ", it) })
    assertEquals("reject DOWNLOAD_FILE_PATH_ERROR", ask { custom.downloadFileToPath("$url.gone", plain.path, it) })
  }

  @Test
  fun downloadsAndExportsToFileFoldersFilesAndPickedTrees() {
    // The provider must be registered so the tree URI below resolves to external storage.
    Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(ExternalStorageProvider.declaration())
    val url = serve() + "/sheet.xlsx"
    // A tree URI for the folder Out on primary external storage, with %3A encoding the colon.
    val tree = "content://${ExternalStorageProvider.AUTHORITY}/tree/primary%3AOut"
    val out = File(external, "Out")
    // Covers three kinds of target: a folder, a named file, and a picked tree. The folder and the
    // tree both get the default name, so the second write replaces the first.
    for (target in listOf("file://$out", "file://$out/named.xlsx", tree)) {
      ask { custom.downloadFileToUri(url, target, "", it) }
    }
    assertEquals("sheet", File(out, "named.xlsx").readText())
    assertEquals("sheet", File(out, "store_export_template.xlsx").readText())
    val image = image()
    for (target in listOf("file://$out/pics", "file://$out/one.png", tree)) {
      // For images, a folder keeps the source name photo.png, a file URI names the copy itself,
      // and the tree is given tree.png explicitly.
      ask { custom.exportImageToUri("file://$image", target, if (target == tree) "tree.png" else "", it) }
    }
    for (name in listOf("pics/photo.png", "one.png", "tree.png")) assertEquals(4L, File(out, name).length())
  }

  @Test @Suppress("DEPRECATION")
  fun exportsAndSavesImagesToTheAlbum() {
    val copy = File(external, "Pictures/copy.png")
    assertEquals("resolve null", ask { custom.exportImageToPath(image().path, copy.path, it) })
    assertEquals(4L, copy.length())
    assertEquals("reject EXPORT_IMAGE_NOT_FOUND", ask { custom.exportImageToPath("/no/x.png", copy.path, it) })
    // An empty album name is accepted; the checks below show the row was inserted pending and
    // later updated to is_pending 0.
    assertEquals("resolve null", ask { custom.saveImageToAlbum(image().path, "", it) })
    val resolver = shadowOf(js.app.contentResolver)
    val row = resolver.insertStatements.single().contentValues
    // Relative path and pending flag are compared as one string, so the row must have been
    // inserted under that album folder with is_pending 1.
    assertEquals("Pictures/Unicook 1", "${row.getAsString("relative_path")} ${row.getAsInteger("is_pending")}")
    assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger("is_pending"))
    assertEquals("reject SAVE_IMAGE_NOT_FOUND", ask { custom.saveImageToAlbum("/no/x.png", "", it) })
  }

  @Test
  fun opensFilesInEveryFolderThroughTheFileProvider() {
    val files = mapOf("cache" to js.app.cacheDir, "files" to js.app.filesDir, "external_cache" to js.app.externalCacheDir,
        "external_files" to js.app.getExternalFilesDir(null), "external" to external)
    // For every root, the view intent's content URI uses that root's name from the provider's
    // paths, and the MIME type comes from the .html extension.
    for ((root, dir) in files) {
      File(dir, "r.html").writeText("x")
      assertEquals("resolve null", ask { custom.openFile("$dir/r.html", it) })
      val intent = opened()
      assertEquals("${intent.action} content://com.taltalia.provider/$root/r.html text/html",
          "${Intent.ACTION_VIEW} ${intent.data} ${intent.type}")
    }
    assertEquals("reject OPEN_FILE_INVALID", ask { custom.openFile(" ", it) })
    assertEquals("reject OPEN_FILE_NOT_FOUND", ask { custom.openFile("${js.app.cacheDir}/gone.html", it) })
    // For a file, openFileDirectory starts a chooser whose inner intent views that same file
    // through the provider.
    ask { custom.openFileDirectory("${js.app.cacheDir}/r.html", it) }
    val chosen = opened().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("content://com.taltalia.provider/cache/r.html text/html", "${chosen.data} ${chosen.type}")
    File(js.app.filesDir, "sub").mkdir()
    // For a folder, the started intent's type is resource/folder.
    ask { custom.openFileDirectory("${js.app.filesDir}/sub", it) }
    assertEquals("resource/folder", opened().type)
    assertEquals("reject OPEN_DIRECTORY_INVALID", ask { custom.openFileDirectory("", it) })
  }

  @Test
  fun givesExportPathsTheChannelAndLocksTheOrientation() {
    // getCommonExportPaths resolves a JSON array as a string, and its first four keys come in this
    // order.
    val paths = JSONArray(ask { custom.getCommonExportPaths(it) }.removePrefix("resolve "))
    assertEquals("download documents pictures app_export", (0 until 4).joinToString(" ") { paths.getJSONObject(it).getString("key") })
    // With no channel in the installed archive's comment, channelId is none.
    assertEquals("none", custom.channelId)
    val apk = File(js.app.cacheDir, "app.apk")
    // Writes a zip whose comment begins with dev and points sourceDir at it. channelId then reads
    // dev, so the value from the earlier read is not kept.
    ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("a")); it.setComment("dev\u0003\u0000ltlovezh") }
    js.app.applicationInfo.sourceDir = apk.path
    assertEquals("dev", custom.channelId)
    custom.lockToPortrait()
    // Locking to left landscape sets plain landscape as the activity's requested orientation.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, js.controller.get().requestedOrientation)
    custom.lockToLandscapeLeft()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, js.controller.get().requestedOrientation)
  }
}
