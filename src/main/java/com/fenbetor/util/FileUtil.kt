/*
 * Holds two private helpers: one sums a folder's size in bytes recursively, the other turns a byte
 * count into a short string with a K, M, G or TB unit.
 */
package com.fenbetor.util

import java.io.File
import java.math.BigDecimal

object FileUtil {
  /**
   * 获取文件夹大小
   *
   * @param file File实例
   * @return long 单位为字节
   * @throws Exception
   */
  @Throws(Exception::class)
  private fun getFolderSize(file: File): Long {
    var size: Long = 0
    try {
      // listFiles gives null for a non-directory or a read error; the !! then throws and the catch
      // returns 0.
      val fileList = file.listFiles() !!
      for (i in fileList.indices) {
        // 如果下面还有文件
        size = if (fileList[i].isDirectory) {
          // A subdirectory that cannot be listed adds 0 instead of stopping the sum.
          size + getFolderSize(fileList[i])
        } else {
          size + fileList[i].length()
        }
      }
    } catch (e: Exception) {
      // The exception is swallowed and the size summed so far is returned.
      e.printStackTrace()
    }
    return size
  }

  /**
   * 格式化单位
   */
  private fun getFormatSize(size : Double): String {
    // Example: 1536 bytes gives 1.5 KB, which rounds half up to "2K"; anything under 1 MB,
    // including 0, uses this branch.
    val kiloByte = size / 1024
    val megaByte = kiloByte / 1024
    if (megaByte < 1) {
      return BigDecimal(kiloByte.toString()).setScale(0, BigDecimal.ROUND_HALF_UP)
              .toPlainString() + "K"
    }
    val gigaByte = megaByte / 1024
    if (gigaByte < 1) {
      // Example: 3145728 bytes gives 3 MB, shown as "3.00M".
      return BigDecimal(megaByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
              .toPlainString() + "M"
    }
    val teraBytes = gigaByte / 1024
    if (teraBytes < 1) {
      return BigDecimal(gigaByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
              .toPlainString() + "G"
    }
    return (BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
            + "TB")
  }
}
