package imageloader;

import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.evterel.imageloader.view.GifView;

import model.ImageCallback;
import model.LoadResult;
import image.BitmapImage;
import image.GifImage;
import image.ImageResult;

public class ImageViews {

  /**
   * Returns a power of two, at least 1. Requested sizes are raised to at least 500. Example: a
   * 4000x3000 image with a 1080x1920 request gives no swap, then half sizes 1500 and 2000 pass
   * once and return 2.
   */
  public static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
    reqWidth = reqWidth < 500 ? 500 : reqWidth;
    reqHeight = reqHeight < 500 ? 500 : reqHeight;

    // requested view is vertical (portrait)
    boolean isVertical = reqHeight >= reqWidth;

    // swap the requested sizes when the image has the same orientation as the request
    if ((height >= width) == isVertical) {
      int tempSize = reqWidth;
      reqWidth = reqHeight;
      reqHeight = tempSize;
    }

    // downscale only when the image exceeds the requested size
    if (height > reqWidth || width > reqHeight) {

      // set scale to be downscaled
      int scale = 1;

      // half of the image size
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight / scale) >= reqWidth
          && (halfWidth / scale) >= reqHeight) { scale *= 2; }
      return scale;
    }
    return 1;
  }

  /**
   * Bitmap, drawable and resource are all cleared. Any exception is ignored.
   */
  public static void clearImage(ImageView view) {
    try {
      view.setImageBitmap(null);
      view.setImageDrawable(null);
      view.setImageResource(0);
    } catch (Exception ex) {
    }
  }

  public static void clearGif(GifView view) {
    if (view == null) {
      return;
    }
    try {
      view.setGifMovie(null);
    } catch (Exception ex) {
    }
  }

  /**
   * Views change only on SUCCESS. The callback fires for every status.
   */
  public static void showResult(
      LoadResult status,
      ImageView imageView,
      GifView gifView,
      ImageResult result,
      ImageCallback imageCallback,
      ContentLoadingProgressBar progressBar) {

    if (progressBar != null) {
      progressBar.hide();
    }
    if (status == LoadResult.SUCCESS) {
      int imageViewVisibility = View.GONE;
      // Both views start hidden, so a null result, or an image without its view, leaves both
      // hidden.
      int gifViewVisibility = View.GONE;

      if (result instanceof BitmapImage) {
        if (imageView != null) {
          imageView.setImageBitmap(((BitmapImage) result).bitmap);
          imageViewVisibility = View.VISIBLE;
        }

      } else if (result instanceof GifImage) {
        if (gifView != null) {
          gifView.setGifMovie(((GifImage) result).gif);
          gifViewVisibility = View.VISIBLE;
        }
      } else if (result != null) {
        // Thrown before visibility is set and before the callback runs.
        throw new UnsupportedOperationException("UnsupportedImageView");

      }
      //view visibility
      if (imageView != null) {
        imageView.setVisibility(imageViewVisibility);
      }
      if (gifView != null) {
        gifView.setVisibility(gifViewVisibility);
      }
    }

    if (imageCallback != null) {
      imageCallback.onLoadFinished(status);
    }
  }
}
