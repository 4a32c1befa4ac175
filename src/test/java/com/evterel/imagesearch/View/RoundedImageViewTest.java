/*
 * Checks how the rounded image view handles its roundRatio attribute: values are clamped into
 * 0..1, and only a non-zero ratio clips the corners. Each case builds the view from an attribute
 * set, lays it out at 100x100 with a red fill and reads pixels from a real bitmap.
 */
package com.evterel.imagesearch.View;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.evterel.imagesearch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric actually rasterise into the bitmap, so getPixel reads the
 * colours that were drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedImageViewTest {

    /** Draws a red view with the ratio attribute, checks the ratio; gives a corner pixel. */
    private static int corner(String ratio, float clamped) {
        RoundedImageView view = new RoundedImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.roundRatio, ratio).build());
        assertEquals(clamped, view.roundRatio, 0f);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        // Pixel (2,2) lies inside the corner that full rounding cuts away.
        return bitmap.getPixel(2, 2);
    }

    @Test
    public void clampsRatioAndClipsCorners() {
        // 1.5 clamps to 1, leaving (2,2) transparent; -0.5 clamps to 0, whose square corner stays
        // red.
        assertEquals(Color.TRANSPARENT, corner("1.5", 1f));
        assertEquals(Color.RED, corner("-0.5", 0f));
    }
}
