// Small replacement for VasDolly's ChannelReaderUtil: reads the channel that a channel tool wrote
// at the end of the installed APK's zip comment (channel bytes, their length as two little-endian
// bytes, then the magic "ltlovezh").
package com.tencent.vasdolly.helper;

import android.content.Context;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ChannelReaderUtil {
  private static final byte[] MAGIC = "ltlovezh".getBytes(StandardCharsets.UTF_8);

  /** The channel of the installed APK, or null when it carries none or cannot be read. */
  public static String getChannel(Context context) {
    String apk = context.getApplicationInfo().sourceDir;
    if (apk == null) {
      return null;
    }
    try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
      byte[] tail = new byte[MAGIC.length + 2];
      if (file.length() < tail.length) {
        return null;
      }
      file.seek(file.length() - tail.length);
      file.readFully(tail);
      if (!Arrays.equals(Arrays.copyOfRange(tail, 2, tail.length), MAGIC)) {
        return null;
      }
      int length = (tail[0] & 0xff) | (tail[1] & 0xff) << 8;
      byte[] channel = new byte[length];
      file.seek(file.length() - tail.length - length);
      file.readFully(channel);
      return new String(channel, StandardCharsets.UTF_8);
    } catch (IOException | IllegalArgumentException e) {
      return null;
    }
  }
}
