/*
 * Wraps a decoded Movie, the ImageResult kind for GIF images.
 */
package image;

import android.graphics.Movie;

public class GifImage extends ImageResult {
  public final Movie gif;

  public GifImage(Movie gif) {
    this.gif = gif;
  }
}
