/*
 * Wraps a decoded Bitmap as one kind of ImageResult.
 */
package image;

import android.graphics.Bitmap;

public class BitmapImage extends ImageResult {
  public final Bitmap bitmap;

  public BitmapImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }
}
