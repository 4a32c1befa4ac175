package model;

/**
 * Where an image came from: its URL and the server's key for it (the ETag). Both are null for a
 * local file.
 */
public class EmptyImageSource {
  public final String url;
  public final String key;

  /**
   * This is for a local file: both url and key are null.
   */
  public EmptyImageSource() {
    this(null, null);
  }

  public EmptyImageSource(String url, String key) {
    this.url = url;
    this.key = key;
  }
}
