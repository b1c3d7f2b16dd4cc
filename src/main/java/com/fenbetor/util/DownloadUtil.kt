/*
 * Downloads a URL into a file asynchronously with OkHttp and reports progress, success or failure
 * to a listener. The shared instance from get() keeps the latest Call so that cancelDownload can
 * stop it. The listener is called on OkHttp's worker threads, not the main thread. Progress is the
 * percentage of bytes read against the response's Content-Length.
 */
package com.fenbetor.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class DownloadUtil {
  private val okHttpClient: OkHttpClient = OkHttpClient.Builder().retryOnConnectionFailure(true).build()
  /**
   * Only the most recent download is kept; starting another replaces it, so earlier calls can no
   * longer be cancelled here.
   */
  private var currentCall: Call? = null

  /**
   * @param url      下载连接
   * @param saveDir  储存下载文件的目录
   * @param fileName 保存的文件名
   * @param listener 下载监听
   */
  fun download(url: String, saveDir: String, fileName: String, listener: OnDownloadListener) {
    val request = Request.Builder().url(url).build()
    currentCall = okHttpClient.newCall(request)
    currentCall?.enqueue(object : Callback {
      // Covers connection errors and cancellation before a response arrives.
      override fun onFailure(call: Call, e: IOException) {
        // 下载失败
        e.printStackTrace()
        listener.onDownloadFailed(e)
      }

      @Throws(IOException::class)
      override fun onResponse(call: Call, response: Response) {
        var bytes = ByteArray(1024 * 1)
        var len: Int
        var sum: Long = 0
        var inputStream: InputStream? = null
        var fos: FileOutputStream? = null
        try {
          val dir = isExistDir(saveDir)
          // A missing body throws here; the catch below turns it into a failure callback.
          val body: ResponseBody = response.body()!!
          inputStream = body.byteStream()
          // An error status (not found, server error) is a failure; its page is not saved as the file.
          if (!response.isSuccessful) throw IOException("HTTP " + response.code())
          val total: Long = body.contentLength()

          val file = File(dir, fileName)
          // An existing file with the same name is truncated and overwritten.
          fos = FileOutputStream(file)
          // read returns -1 at end of stream; also stores the count in len before the comparison.
          while (inputStream.read(bytes).also { len = it } != -1) {
            fos.write(bytes, 0, len)
            sum += len.toLong()
            // With total 2048 and sum 1024 this gives 50; an unknown length (-1) reports no progress.
            val progress = (sum * 1.0f / total * 100).toInt()
            // 下载中回调: 返回当前下载进度
            if (total > 0) listener.onDownloading(progress)
          }
          fos.flush()
          // Called only after every byte is written and flushed.
          listener.onDownloadSuccess(file)
        } catch (e: Exception) {
          // A failed or cancelled read lands here too; the partly written file is left on disk.
          listener.onDownloadFailed(e)
          e.printStackTrace()
        } finally {
          // Each stream is closed in its own try, so a failing close on one still lets the other
          // close.
          try {
            inputStream?.close()
          } catch (e: IOException) {
            e.printStackTrace()
          }
          try {
            fos?.close()
          } catch (e: IOException) {
            e.printStackTrace()
          }
        }
      }
    })
  }

  fun cancelDownload() {
    // Does nothing before the first download; cancelling makes the pending call fail, which
    // reaches onDownloadFailed.
    currentCall?.cancel();
  }

  /**
   * 判断文件夹是否存在, 不存在则创建
   *
   * @return 文件夹的绝对路径
   * @throws IOException
   */
  @Throws(IOException::class)
  fun isExistDir(saveDir: String): String {
    // 下载位置
    val downloadFile = File(saveDir)
    // The mkdirs result is not checked; if it fails, opening the file throws and is reported as a
    // failure.
    if (!downloadFile.exists()) {
      downloadFile.mkdirs()
    }
    return downloadFile.absolutePath
  }

  companion object {
    private var downloadUtil: DownloadUtil? = null

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    fun get(): DownloadUtil {
      if (downloadUtil == null) {
        downloadUtil = DownloadUtil()
      }
      return downloadUtil!!
    }
  }

  interface OnDownloadListener {
    /**
     * 下载成功
     */
    fun onDownloadSuccess(file: File?)

    /**
     * @param progress 下载进度
     */
    fun onDownloading(progress: Int)

    /**
     * 下载失败
     */
    fun onDownloadFailed(e: Exception?)
  }
}
