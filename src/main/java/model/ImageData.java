package model;

import java.io.File;

/**
 * A loaded image file: its path, where it came from and its MIME type ("" when unknown).
 */
public class ImageData {
  private final String path;
  public final EmptyImageSource source;
  public final String mimeType;

  public ImageData(String path, EmptyImageSource source, String mimeType) {
    // The path must not be null, because getSize builds a File from it.
    this.path = path;
    this.source = source;
    this.mimeType = mimeType;
  }

  public String getPath() {
    return path;
  }

  /** The file's size in bytes, 0 when it is gone. */
  public long getSize() {
    // File.length() gives 0 for a missing file.
    return new File(path).length();
  }
}
