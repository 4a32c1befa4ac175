package diskcache;

import android.content.Context;

import imageloader.ResultFiles;

import model.EmptyImageSource;
import model.ImageData;

import network.NetworkErrors;
import network.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads images into new files of the result directory and remembers each URL's file with its
 * MIME type and ETag.
 */
public class DiskImageCache {
  private final File dir;
  /**
   * Keyed by URL. A ConcurrentHashMap takes no null key, so a null url throws NullPointerException
   * on lookup.
   */
  private final Map<String, ImageData> entries = new ConcurrentHashMap<>();

  public DiskImageCache(Context context) {
    dir = ResultFiles.getResultDirectory(context);
  }

  /** The remembered entry of the URL, or null. */
  public ImageData getEntry(String url) {
    return entries.get(url);
  }

  /** The entry of the URL while its file is still on disk, else null. */
  public ImageData findEntry(String url) {
    ImageData data = entries.get(url);
    if (data != null && !new File(data.getPath()).isFile()) {
      // This removes only if the URL still maps to this entry, so an entry put by another fetch in
      // the meantime stays.
      entries.remove(url, data);
      return null;
    }
    return data;
  }

  /**
   * The cached entry, or a download of the URL: onLoading runs first, the progress gets the
   * length and the bytes read. A status other than 2xx throws HttpException; an interrupt of the
   * thread stops the download with InterruptedIOException.
   */
  public ImageData fetch(String url, ProgressListener progress, Runnable onLoading)
      throws IOException {
    ImageData cached = findEntry(url);
    if (cached != null) {
      return cached;
    }
    // This runs only on a miss, before the connection is opened.
    onLoading.run();
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    File file = null;
    try {
      int code = connection.getResponseCode();
      // Only 200 to 299 pass. A 304 or a 404 throws before any file exists.
      if (code / 100 != 2) {
        throw new NetworkErrors.HttpException(code);
      }
      // The length is -1 when the server does not send it.
      progress.setTotal(connection.getContentLengthLong());
      file = ResultFiles.createUniqueFile(dir);
      try (InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        long position = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
          // Thread.interrupted() also clears the flag. It is checked after each read returns, so
          // an interrupt during a blocking read is seen only once that read ends.
          if (Thread.interrupted()) {
            throw new InterruptedIOException("download cancelled");
          }
          out.write(buffer, 0, count);
          position += count;
          progress.setPosition(position);
        }
      }
      // A missing Content-Type is stored as "".
      String mimeType = connection.getContentType();
      ImageData data =
          new ImageData(
              file.getPath(),
              new EmptyImageSource(url, connection.getHeaderField("ETag")),
              mimeType == null ? "" : mimeType);
      entries.put(url, data);
      // Clearing file keeps it on disk. Any throw before this line leaves file set, so the finally
      // deletes the partial download.
      file = null;
      return data;
    } finally {
      connection.disconnect();
      if (file != null) {
        file.delete();
      }
    }
  }
}
