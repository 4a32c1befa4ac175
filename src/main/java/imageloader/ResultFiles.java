/*
 * Creates empty files under the app cache's result directory, each named from the current time
 * plus a running counter, so names differ even within one millisecond.
 */
package imageloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResultFiles {

  private static final SimpleDateFormat timestampFormat =
      new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
  /**
   * Appended after the timestamp; guarded by the synchronized method together with the shared
   * SimpleDateFormat, which is not thread-safe.
   */
  private static long fileCounter = 0;

  public static File getResultDirectory(Context context) {
    return new File(context.getCacheDir(), "result");
  }

  /**
   * Creates a new file in the given directory, named by the current time and a counter.
   */
  public static synchronized File createUniqueFile(File dir) throws IOException {
    File file = new File(dir, timestampFormat.format(new Date()) + fileCounter++);
    file.getParentFile().mkdirs();

    // Returns false when the name already exists, which is turned into an IOException.
    boolean success = file.createNewFile();

    if (success) {
      return file;
    } else {
      throw new IOException("Failed to create file");
    }
  }
}
