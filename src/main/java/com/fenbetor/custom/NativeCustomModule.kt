package com.fenbetor.custom

import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.tencent.vasdolly.helper.ChannelReaderUtil
import com.fenbetor.NativeCustomSpec
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class NativeCustomModule(reactContext: ReactApplicationContext) :
  NativeCustomSpec(reactContext) {
    /**
     * Context used for the content resolver, storage directories and starting activities, with no
     * activity required.
     */
    var reactContext: ReactApplicationContext = reactContext

  /**
   * Returns the companion constant, the name JavaScript uses to look up this module.
   */
  override fun getName(): String {
    return NAME
  }

  /**
   * Reads the channel from the installed package through the channel reader helper and returns the
   * literal "none" when it yields null, so callers always get a non-null string.
   */
  override fun getChannelId(): String {
    return ChannelReaderUtil.getChannel(reactContext) ?: "none"
  }

  /**
   * When no activity is attached, the safe call makes this a no-op.
   */
  override fun lockToPortrait() {
    currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
  }

  /**
   * Requests fixed landscape orientation; with no attached activity nothing happens.
   */
  override fun lockToLandscapeLeft() {
    currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
  }

  /**
   * Resolves with a JSON string rather than a native array, so JavaScript must parse it; each
   * object's label and path are the same absolute path.
   */
  override fun getCommonExportPaths(promise: Promise) {
    try {
      val pathArray = JSONArray()
      // Four entries in a fixed order become four objects in that order.
      listOfNotNull(
        "download" to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "documents" to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        "pictures" to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "app_export" to reactContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
      ).forEach { (key, dir) ->
        val item = JSONObject().apply {
          put("key", key)
          put("label", dir.absolutePath)
          put("path", dir.absolutePath)
        }
        pathArray.put(item)
      }
      promise.resolve(pathArray.toString())
    } catch (e: Exception) {
      promise.reject("COMMON_EXPORT_PATHS_ERROR", e.message, e)
    }
  }

  /**
   * Resolves the size in bytes as a Double, because bridge numbers are doubles.
   */
  override fun getFileSize(localPath: String, promise: Promise) {
    try {
      val sourceFile = getSourceFile(localPath)
      if (!sourceFile.exists()) {
        promise.reject("FILE_SIZE_NOT_FOUND", "source file not found")
        return
      }
      promise.resolve(sourceFile.length().toDouble())
    } catch (e: Exception) {
      promise.reject("FILE_SIZE_ERROR", e.message, e)
    }
  }

  /**
   * Copies an existing image into a named album under the public Pictures directory, taking a
   * different route before and after Android 10.
   */
  override fun saveImageToAlbum(localPath: String, albumName: String, promise: Promise) {
    try {
      val sourceFile = getSourceFile(localPath)
      if (!sourceFile.exists()) {
        promise.reject("SAVE_IMAGE_NOT_FOUND", "source image not found")
        return
      }

      val resolver = reactContext.contentResolver
      // A blank album name falls back to a fixed default name.
      val safeAlbum = albumName.ifBlank { "Unicook" }

      // On Android 10 and later, the copy goes through MediaStore with a relative path instead of
      // writing public storage directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
          put(MediaStore.Images.Media.DISPLAY_NAME, sourceFile.name)
          put(MediaStore.Images.Media.MIME_TYPE, "image/png")
          put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + safeAlbum)
          // While pending, the new item stays hidden from other apps until the bytes are written
          // and the flag is cleared below.
          put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (imageUri == null) {
          promise.reject("SAVE_IMAGE_INSERT_ERROR", "failed to create media store item")
          return
        }

        // Both streams are closed by use even when the copy throws.
        resolver.openOutputStream(imageUri)?.use { out ->
          sourceFile.inputStream().use { input ->
            input.copyTo(out)
          }
        }

        // Clearing first means the update changes only the pending flag and rewrites no name or
        // path.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(imageUri, values, null, null)
      } else {
        // Before Android 10, the copy goes straight into Pictures/<album>, creating the directory
        // when missing.
        val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val albumDir = File(picturesDir, safeAlbum)
        if (!albumDir.exists()) {
          albumDir.mkdirs()
        }
        // The source file name is reused, so a same-named image already in the album is
        // overwritten.
        val target = File(albumDir, sourceFile.name)
        sourceFile.inputStream().use { input ->
          target.outputStream().use { output ->
            input.copyTo(output)
          }
        }
        // With a null callback the scan runs in the background, and the promise resolves before it
        // finishes.
        MediaScannerConnection.scanFile(
          reactContext,
          arrayOf(target.absolutePath),
          arrayOf("image/png"),
          null
        )
      }

      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("SAVE_IMAGE_ERROR", e.message, e)
    }
  }

  /**
   * Copies the source to any absolute path, creating parent directories and overwriting an
   * existing target.
   */
  override fun exportImageToPath(localPath: String, destinationPath: String, promise: Promise) {
    try {
      val sourceFile = getSourceFile(localPath)
      if (!sourceFile.exists()) {
        promise.reject("EXPORT_IMAGE_NOT_FOUND", "source image not found")
        return
      }

      val target = File(destinationPath)
      target.parentFile?.mkdirs()
      sourceFile.inputStream().use { input ->
        target.outputStream().use { output ->
          input.copyTo(output)
        }
      }

      // The file is registered with the media scanner as a PNG whatever its real type.
      MediaScannerConnection.scanFile(
        reactContext,
        arrayOf(target.absolutePath),
        arrayOf("image/png"),
        null
      )

      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("EXPORT_IMAGE_PATH_ERROR", e.message, e)
    }
  }

  /**
   * Exports a local image to a URI string, branching on a file scheme, a document tree, or any
   * other writable content URI.
   */
  override fun exportImageToUri(
    localPath: String,
    destinationUri: String,
    fileName: String,
    promise: Promise
  ) {
    try {
      val sourceFile = getSourceFile(localPath)
      if (!sourceFile.exists()) {
        promise.reject("EXPORT_URI_NOT_FOUND", "source image not found")
        return
      }

      val uri = Uri.parse(destinationUri)
      val defaultFileName = "home_export.png"

      if ("file".equals(uri.scheme, ignoreCase = true)) {
        val targetPath = uri.path ?: ""
        val targetFile = File(targetPath)
        // A path without an extension is treated as a directory
        if (targetFile.isDirectory || !targetFile.name.contains(".")) {
          val actualName = fileName.ifBlank { sourceFile.name.ifBlank { defaultFileName } }
          val outFile = File(targetFile, actualName)
          // The delegate owns the promise, so return here to avoid settling it twice.
          exportImageToPath(localPath, outFile.absolutePath, promise)
          return
        }
        exportImageToPath(localPath, targetFile.absolutePath, promise)
        return
      }

      val resolver = reactContext.contentResolver
      var targetUri = uri
      // For a tree URI, a new PNG document is created in the tree's root. If creation yields null,
      // the tree URI itself stays the target.
      if (DocumentsContract.isTreeUri(targetUri)) {
        val treeDocId = DocumentsContract.getTreeDocumentId(targetUri)
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(targetUri, treeDocId)
        val actualName = fileName.ifBlank { sourceFile.name.ifBlank { defaultFileName } }
        val createdDocUri = DocumentsContract.createDocument(resolver, parentUri, "image/png", actualName)
        if (createdDocUri != null) {
          targetUri = createdDocUri
        }
      }

      // Mode "w" truncates existing content; a null stream rejects, and the return inside run
      // leaves the method before resolve.
      resolver.openOutputStream(targetUri, "w")?.use { out ->
        sourceFile.inputStream().use { input ->
          input.copyTo(out)
        }
      } ?: run {
        promise.reject("EXPORT_URI_STREAM_ERROR", "failed to open output stream")
        return
      }

      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("EXPORT_URI_ERROR", e.message, e)
    }
  }

  override fun downloadFileToPath(remoteUrl: String, destinationPath: String, promise: Promise) {
    try {
      val resolvedPath = resolveDownloadDestinationPath(destinationPath)
      if (resolvedPath.isBlank()) {
        promise.reject("DOWNLOAD_FILE_PATH_INVALID", "destination path invalid")
        return
      }

      val target = File(resolvedPath)
      target.parentFile?.mkdirs()
      // The whole response body is streamed into the target, replacing any earlier contents.
      URL(remoteUrl).openStream().use { input ->
        target.outputStream().use { output ->
          input.copyTo(output)
        }
      }

      // With a null MIME array, the scanner infers the type from the file extension.
      MediaScannerConnection.scanFile(
        reactContext,
        arrayOf(target.absolutePath),
        null,
        null
      )
      promise.resolve(target.absolutePath)
    } catch (e: Exception) {
      promise.reject("DOWNLOAD_FILE_PATH_ERROR", e.message, e)
    }
  }

  /**
   * Same branching as exportImageToUri, but the bytes come from the network and there is no
   * source-name fallback.
   */
  override fun downloadFileToUri(
    remoteUrl: String,
    destinationUri: String,
    fileName: String,
    promise: Promise
  ) {
    try {
      val uri = Uri.parse(destinationUri)
      val defaultFileName = "store_export_template.xlsx"

      if ("file".equals(uri.scheme, ignoreCase = true)) {
        val targetPath = uri.path ?: ""
        val targetFile = File(targetPath)
        // A path without an extension is treated as a directory
        if (targetFile.isDirectory || !targetFile.name.contains(".")) {
          val actualName = fileName.ifBlank { defaultFileName }
          downloadFileToPath(remoteUrl, File(targetFile, actualName).absolutePath, promise)
          return
        }
        downloadFileToPath(remoteUrl, targetFile.absolutePath, promise)
        return
      }

      val resolver = reactContext.contentResolver
      var targetUri = uri
      if (DocumentsContract.isTreeUri(targetUri)) {
        val treeDocId = DocumentsContract.getTreeDocumentId(targetUri)
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(targetUri, treeDocId)
        val actualName = fileName.ifBlank { defaultFileName }
        // Creates a spreadsheet document in the tree root; this happens before the download, so a
        // failed connection leaves the created document in place.
        val createdDocUri = DocumentsContract.createDocument(
          resolver,
          parentUri,
          "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
          actualName
        )
        if (createdDocUri != null) {
          targetUri = createdDocUri
        }
      }

      // The output stream is opened before the URL, so a missing stream rejects without any
      // network access.
      resolver.openOutputStream(targetUri, "w")?.use { out ->
        URL(remoteUrl).openStream().use { input ->
          input.copyTo(out)
        }
      } ?: run {
        promise.reject("DOWNLOAD_FILE_URI_STREAM_ERROR", "failed to open output stream")
        return
      }

      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("DOWNLOAD_FILE_URI_ERROR", e.message, e)
    }
  }

  /**
   * Writes text as UTF-8 into the app cache directory, replacing any earlier file, and resolves
   * with its absolute path.
   */
  override fun writeTextToCacheFile(content: String, fileName: String, promise: Promise) {
    try {
      val safeName = fileName.trim().ifEmpty { "report_share.html" }
      // Reserved filename characters become underscores; e.g. "a/b:c.html" becomes "a_b_c.html".
      val finalName = safeName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
      val targetFile = File(reactContext.cacheDir, finalName)
      // With no separators left in the name, the parent is the cache directory itself.
      targetFile.parentFile?.mkdirs()
      FileOutputStream(targetFile, false).use { output ->
        output.write(content.toByteArray(Charsets.UTF_8))
        output.flush()
      }
      promise.resolve(targetFile.absolutePath)
    } catch (e: Exception) {
      promise.reject("WRITE_CACHE_FILE_ERROR", e.message, e)
    }
  }

  /**
   * Opens a file or URI in an external viewer chosen by the system.
   */
  override fun openFile(target: String, promise: Promise) {
    try {
      val trimmed = target.trim()
      if (trimmed.isEmpty()) {
        promise.reject("OPEN_FILE_INVALID", "target is empty")
        return
      }

      val fileTarget = resolveFileFromTarget(trimmed)
      if (fileTarget != null && !fileTarget.exists()) {
        promise.reject("OPEN_FILE_NOT_FOUND", "file not found")
        return
      }

      val openUri = when {
        trimmed.startsWith("content://") -> Uri.parse(trimmed)
        trimmed.startsWith("file://") -> getUriForFile(fileTarget ?: File(Uri.parse(trimmed).path ?: ""))
        fileTarget != null -> getUriForFile(fileTarget)
        else -> Uri.parse(trimmed)
      }

      val mimeType = resolveMimeType(openUri, fileTarget)
      // Fails when no installed activity accepts the view intent.
      if (!openUriByView(openUri, mimeType)) {
        promise.reject("OPEN_FILE_ERROR", "failed to open file")
        return
      }
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("OPEN_FILE_ERROR", e.message, e)
    }
  }

  /**
   * Shows a target's location by trying, in order: a chooser for the file itself, a folder view of
   * its directory, a plain view of the file, and finally rejecting.
   */
  override fun openFileDirectory(target: String, promise: Promise) {
    try {
      val trimmed = target.trim()
      if (trimmed.isEmpty()) {
        promise.reject("OPEN_DIRECTORY_INVALID", "target is empty")
        return
      }

      val fileTarget = resolveFileFromTarget(trimmed)
      if (fileTarget != null) {
        // A missing file still resolves to its parent; e.g. a missing /x/y/report.xlsx checks
        // /x/y.
        val directory = if (fileTarget.isDirectory) fileTarget else fileTarget.parentFile
        if (directory == null || !directory.exists()) {
          promise.reject("OPEN_DIRECTORY_NOT_FOUND", "directory not found")
          return
        }

        if (fileTarget.exists() && fileTarget.isFile) {
          val fileUri = getUriForFile(fileTarget)
          val fileMimeType = resolveMimeType(fileUri, fileTarget)
          if (openUriWithChooser(fileUri, fileMimeType)) {
            promise.resolve(null)
            return
          }
        }
        // FileProvider throws when the directory lies outside its configured paths, which the
        // outer catch turns into OPEN_DIRECTORY_ERROR.
        if (openDirectoryUri(getUriForFile(directory))) {
          promise.resolve(null)
          return
        }
        if (fileTarget.exists() && fileTarget.isFile) {
          val fallbackUri = getUriForFile(fileTarget)
          val fallbackMimeType = resolveMimeType(fallbackUri, fileTarget)
          if (openUriByView(fallbackUri, fallbackMimeType)) {
            promise.resolve(null)
            return
          }
        }

        promise.reject("OPEN_DIRECTORY_UNSUPPORTED", "failed to open directory")
        return
      }

      val directoryUri = Uri.parse(trimmed)
      if (openDirectoryUri(directoryUri)) {
        promise.resolve(null)
        return
      }
      promise.reject("OPEN_DIRECTORY_UNSUPPORTED", "failed to open directory")
    } catch (e: Exception) {
      promise.reject("OPEN_DIRECTORY_ERROR", e.message, e)
    }
  }

  private fun getSourceFile(localPath: String): File {
    val normalizedPath = if (localPath.startsWith("file://")) {
      Uri.parse(localPath).path ?: localPath.removePrefix("file://")
    } else {
      localPath
    }
    return File(normalizedPath)
  }

  private fun resolveFileFromTarget(target: String): File? {
    if (target.startsWith("content://")) {
      return null
    }
    if (target.startsWith("file://")) {
      val filePath = Uri.parse(target).path ?: target.removePrefix("file://")
      return File(filePath)
    }
    val parsedUri = Uri.parse(target)
    // A bare path such as /storage/emulated/0/a.pdf parses with no scheme.
    if (parsedUri.scheme.isNullOrEmpty()) {
      return File(target)
    }
    return null
  }

  /**
   * FileProvider matches this authority against a declared provider and throws
   * IllegalArgumentException when the file lies outside its configured roots.
   */
  private fun getUriForFile(file: File): Uri {
    return FileProvider.getUriForFile(
      reactContext,
      "${reactContext.packageName}.provider",
      file
    )
  }

  private fun resolveMimeType(uri: Uri, file: File?): String {
    val typeFromResolver = reactContext.contentResolver.getType(uri)
    if (!typeFromResolver.isNullOrBlank()) {
      return typeFromResolver
    }

    // A File without a dot gives an empty extension rather than null, so the URL fallback runs
    // only when there is no file.
    val extension = file?.extension
      ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString())
      ?: ""
    val normalizedExtension = extension.lowercase()
    if (normalizedExtension.isNotEmpty()) {
      val mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalizedExtension)
      if (!mapped.isNullOrBlank()) {
        return mapped
      }
    }
    return "*/*"
  }

  /**
   * NEW_TASK is needed because the start comes from a non-activity context; the read grant lets
   * the viewer open the FileProvider URI.
   */
  private fun openUriByView(uri: Uri, mimeType: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      setDataAndType(uri, mimeType)
    }
    return startIntentSafely(intent)
  }

  /**
   * A chooser makes the system show an app picker even when a default viewer exists.
   */
  private fun openUriWithChooser(uri: Uri, mimeType: String): Boolean {
    val baseIntent = Intent(Intent.ACTION_VIEW).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      setDataAndType(uri, mimeType)
    }
    val chooser = Intent.createChooser(baseIntent, null).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return startIntentSafely(chooser)
  }

  /**
   * First tries a folder MIME type, then a data-only intent; any stops at the first one that
   * starts.
   */
  private fun openDirectoryUri(directoryUri: Uri): Boolean {
    val directoryIntent = Intent(Intent.ACTION_VIEW).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      setDataAndType(directoryUri, "resource/folder")
    }
    val dataOnlyIntent = Intent(Intent.ACTION_VIEW).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      data = directoryUri
    }
    return listOf(directoryIntent, dataOnlyIntent).any { startIntentSafely(it) }
  }

  /**
   * Turns any launch failure, such as no matching activity, into false so callers can fall
   * through.
   */
  private fun startIntentSafely(intent: Intent): Boolean {
    return try {
      reactContext.startActivity(intent)
      true
    } catch (_: Exception) {
      false
    }
  }

  private fun resolveDownloadDestinationPath(destinationPath: String): String {
    val normalizedPath = destinationPath.trim()
    if (normalizedPath.isEmpty()) {
      return ""
    }

    val defaultFileName = "report_export.xlsx"
    return when {
      normalizedPath.startsWith("default://download/") -> {
        val fileName = normalizedPath.removePrefix("default://download/").ifBlank { defaultFileName }
        // When external storage is unavailable, the internal files directory is used instead.
        val downloadsDir = reactContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
          ?: reactContext.filesDir
        File(downloadsDir, fileName).absolutePath
      }

      normalizedPath.startsWith("default://documents/") -> {
        val fileName = normalizedPath.removePrefix("default://documents/").ifBlank { defaultFileName }
        val documentsDir = reactContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
          ?: reactContext.filesDir
        File(documentsDir, fileName).absolutePath
      }

      else -> normalizedPath
    }
  }

  companion object {
    /**
     * Registration name shared by getName and the module spec.
     */
    const val NAME = "NativeCustom"
  }
}
