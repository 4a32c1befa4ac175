/*
 * Image view that clips its drawing to a rounded rectangle whose corner radii scale with the
 * view's size. The ratio is read once from the roundRatio XML attribute when the view is built.
 * onDraw rebuilds the clip path from the current width and height before the superclass paints.
 */
package com.evterel.imagesearch.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.evterel.imagesearch.R;

public class RoundedImageView extends AppCompatImageView {

    /**
     * The radii are this fraction of half the width and half the height, so 1 gives an ellipse and
     * 0 square corners. The attribute replaces it, and an absent attribute gives 0.
     */
    public float roundRatio = 1.0f;
    Path clipPath;
    RectF bounds;

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        clipPath = new Path();
        bounds = new RectF(0, 0, getWidth(), getHeight());
        readAttributes(context, attrs);
    }

    void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.RoundedImageView, 0, 0);
        try {
            // ratio is clamped to [0, 1]
            roundRatio = ta.getFloat(R.styleable.RoundedImageView_roundRatio, 0);
            if (roundRatio > 1) roundRatio = 1;
            else if (roundRatio < 0) roundRatio = 0;
        } finally {
            ta.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view is 0 by 0 when the constructor runs, so the bounds are refreshed on every draw.
        bounds.right = getWidth();
        bounds.bottom = getHeight();
        clipPath.reset();
        clipPath.addRoundRect(bounds,
                getWidth() * roundRatio / 2,
                getHeight() * roundRatio / 2,
                Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
