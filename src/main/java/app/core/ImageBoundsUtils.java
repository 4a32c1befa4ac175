package app.core;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class ImageBoundsUtils {

    /**
     * Where the image is drawn inside the view: {left, top, width, height} in pixels, all 0 when
     * the view shows no drawable.
     */
    public static int[] getImageDisplayBounds(ImageView imageView) {
        int[] bounds = new int[4];
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return bounds;
        }
        float[] values = new float[9];
        Matrix matrix = imageView.getImageMatrix();
        // Only scale and translation are read, so a rotated or skewed matrix gives wrong bounds.
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X], scaleY = values[Matrix.MSCALE_Y];
        // The matrix works inside the padding: a translation of 10 with a left padding of 8 gives
        // 18.
        bounds[0] = Math.round(values[Matrix.MTRANS_X]) + imageView.getPaddingLeft();
        bounds[1] = Math.round(values[Matrix.MTRANS_Y]) + imageView.getPaddingTop();
        // E.g. a 100 px wide drawable at scale 2 is 200 px wide.
        bounds[2] = Math.round(drawable.getIntrinsicWidth() * scaleX);
        bounds[3] = Math.round(drawable.getIntrinsicHeight() * scaleY);
        return bounds;
    }
}
