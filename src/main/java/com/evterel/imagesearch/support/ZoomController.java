/*
 * Turns raw touch events into pinch and pan zoom on a target view, stepped double-tap zoom, and
 * swipe and tap callbacks to a GestureListener. onTouchEvent feeds each event first to a
 * GestureDetector for double taps, then to a ScaleGestureDetector, and handles drags and lifts
 * itself only when no double tap consumed the event and no pinch is in progress. Zoom works by
 * setting the target's scale and translation, and pinch and drag handling share the
 * ScaleListener's offset state. resetTransform must run once the image is shown, since it reads
 * the displayed image size the zoom math relies on.
 */
package com.evterel.imagesearch.support;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.evterel.imageloader.view.GifView;
import com.evterel.imagesearch.R;

import app.core.ImageBoundsUtils;

public class ZoomController {

    private final View container;
    private final View zoomTarget;
    private final GestureListener callback;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final ImageView imageView;
    private final GifView gifView;

    /**
     * Displayed image size in pixels, set by resetTransform and used for clamping and fill
     * scaling; both stay zero until it runs.
     */
    int imageWidth, imageHeight;
    private boolean touchStarted = false;
    private float downX, downY;
    /**
     * Off until resetTransform passes true; gates pinch zoom and the first double tap from scale
     * 1.
     */
    private boolean zoomEnabled = false;

    ScaleListener scaleListener = new ScaleListener();
    DoubleTapListener doubleTapListener = new DoubleTapListener();

    public ZoomController(Context context, View container, View zoomTarget, GestureListener callback) {
        this.container = container;
        this.zoomTarget = zoomTarget;
        this.callback = callback;
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, doubleTapListener);
        imageView = zoomTarget.findViewById(R.id.touchView);
        gifView = zoomTarget.findViewById(R.id.touchGifView);
    }

    /**
     * Returns a corrected translation, or null when offset already fits; center is where the
     * scaled image's left edge sits with no translation. Example: image 100, scale 2, container
     * 100 gives scaled 200 and center -50; offset 80 puts the left edge at 30, past 0, so 50 is
     * returned, and offsets stay within -50..50. When the scaled image is narrower than the
     * container, any offset snaps to 0.
     */
    private Float clampOffset(float imageSize, float offset, float scale, float containerSize) {

        float imageScale = imageSize * scale;
        float center = (containerSize / 2.0f) - (imageScale / 2.0f);

        float outLeft = center + offset;
        float newOffset;

        if (outLeft > 0)
            newOffset = center + imageScale > containerSize? -center: 0;
        else
            newOffset = offset;

        float outRight = outLeft + imageScale;

        if (outRight < containerSize)
            newOffset = center < 0? center: 0;

        if (offset != newOffset)
            return newOffset;
        else
            return null;
    }

    /**
     * Cycles double-tap zoom: from 1 to fill or 2, from exactly 2 to 4, and from any other scale
     * back to 1 with translation cleared.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Takes the larger of the height and width ratios so the image covers the container,
         * declining below 1.1 or above 12 so the caller uses 2. Example: container 1000x2000 with
         * image 1000x500 gives hScale 4 and wScale 1, so it zooms to 4.
         */
        private boolean zoomToFill() {
            int viewWidth = container.getWidth();
            float viewHeight = container.getHeight();
            float hScale = viewHeight / imageHeight;
            float wScale = viewWidth / (float)imageWidth;

            float scale = Math.max(hScale, wScale);

            if (scale < 1.1f) return false;
            if (scale > 12) return false;

            zoomTarget.animate().scaleX(scale).scaleY(scale).setDuration(100).start();

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            int viewWidth = container.getWidth();
            float currentScale = zoomTarget.getScaleX();

            // At scale 1 a double tap needs zoom enabled and must land in the middle 60% of the
            // width, leaving the outer fifths to side taps in onTouchEvent.
            if (currentScale == 1.0f) {
                if (!zoomEnabled) return false;

                if (e.getX() > viewWidth * 0.8f) return false;
                if (e.getX() < viewWidth * 0.2f) return false;
            }

            // Other events of the second tap are still claimed by returning true, but only the
            // lift changes the scale.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (currentScale == 1.0f) {
                    if (zoomToFill()) return true;

                    zoomTarget.animate().scaleX(2.0f).scaleY(2.0f).setDuration(100).start();
                } else if (currentScale == 2.0f) {
                    zoomTarget.animate().scaleX(4.0f).scaleY(4.0f).setDuration(100).start();
                } else {
                    zoomTarget.animate().scaleX(1.0f).scaleY(1.0f).translationX(0).translationY(0).setDuration(100).start();
                }
            }
            return true;
        }
    }

    /**
     * Holds a snapshot taken at gesture start that applyScale uses to keep content under the focus
     * point; beginScale must run before applyScale for each gesture.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        float focusX = 0;
        float focusY = 0;

        /**
         * Scale at gesture start; newScale / base measures growth since then.
         */
        float base = 1.0f;
        float scale = 1.0f;
        /**
         * Translation minus the focus point at gesture start, so adding the current focus gives a
         * translation that follows the finger.
         */
        float offsetX = 0;
        float offsetY = 0;

        float viewWidth, viewHeight;
        float scaledWidth, scaledHeight;

        /**
         * Focus position relative to the view center as a fraction: 0.5 at the left edge, 0 at
         * center, -0.5 at the right edge.
         */
        float pivotX = 0;
        float pivotY = 0;

        private void applyScale(float x, float y, float scaleFactor) {

            // The result is kept within 1 to 12 whatever the detector reports.
            float newScale = scale * scaleFactor;

            if (newScale > 12)
                newScale = 12;
            else if (newScale < 1.0f)
                newScale = 1.0f;

            float fx = x + offsetX;
            float fy = y + offsetY;

            float factor = newScale / base;
            if (factor != 1.0f) {
                // Shifts toward the pivot so the point under the focus stays put as the image
                // grows; example: pivotX 0.25, scaledWidth 400 and factor 2 add 0.25 * 400 / 2 =
                // 50.
                fx += pivotX * ((factor - 1.0f) * scaledWidth) / 2.0f;
                fy += pivotY * ((factor - 1.0f) * scaledHeight) / 2.0f;
            }

            Float newX = clampOffset(imageWidth, fx, newScale, viewWidth);
            Float newY = clampOffset(imageHeight, fy, newScale, viewHeight);

            // Folding the clamp correction into offsetX makes later moves in the same gesture
            // start from the clamped place instead of pulling back past the edge.
            if (newX != null) {
                offsetX += newX - fx;
                fx = newX;
            }

            if (newY != null) {
                offsetY += newY - fy;
                fy = newY;
            }

            zoomTarget.animate().setDuration(0)
                    .scaleX(newScale).scaleY(newScale)
                    .translationX(fx).translationY(fy).start();

            scale = newScale;

            // Drags call this with factor 1, so the callback fires only for pinch changes.
            if (scaleFactor != 1.0f)
                callback.onZoom(newScale, fx, fy);
        }

        private void beginScale(float x, float y) {

            focusX = x;
            focusY = y;
            scale = zoomTarget.getScaleX();

            base = scale;
            offsetX = zoomTarget.getTranslationX() - x;
            offsetY = zoomTarget.getTranslationY() - y;
            // getWidth ignores the view's scale, so these are layout sizes used for the pivot
            // fractions.
            viewWidth = zoomTarget.getWidth();
            viewHeight = zoomTarget.getHeight();
            pivotX = 0.5f - (x / viewWidth);
            pivotY = 0.5f - (y / viewHeight);
            scaledWidth = imageWidth * base;
            scaledHeight = imageHeight * base;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Only scaling is gated; onScaleBegin still takes its snapshot.
            if (!zoomEnabled) return false;

            applyScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            beginScale(detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * Returns true when the event was consumed as a double tap, pinch, swipe or tap.
     */
    public boolean onTouchEvent(MotionEvent event) {

        if (gestureDetector.onTouchEvent(event)) return true;

        scaleDetector.onTouchEvent(event);

        if (scaleDetector.isInProgress()) {
            // Cleared so the lift that ends a pinch is not read as a tap or swipe.
            touchStarted = false;
            return true;
        }

        float currentScale = zoomTarget.getScaleX();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                touchStarted = true;
                downX = event.getX();
                downY = event.getY();
                // Each touch down snapshots the transform so a following drag pans relative to it.
                scaleListener.beginScale(downX, downY);
                break;

            case MotionEvent.ACTION_MOVE:

                // At scale 1 dragging does nothing, leaving the gesture free to become a swipe;
                // when zoomed, the drag pans and cancels any swipe or tap.
                if (currentScale != 1.0f) {
                    touchStarted = false;
                    scaleListener.applyScale(event.getX(), event.getY(), 1.0f);
                }
                break;

            case MotionEvent.ACTION_UP:

                // Swipes and taps are recognized only at scale 1 and only when no pan or pinch
                // happened since the touch began.
                if (currentScale != 1.0f) break;
                if (!touchStarted) break;
                touchStarted = false;

                int viewWidth = container.getWidth();
                // Thresholds scale with container width: for 1080 px a swipe needs over 108 px,
                // and a tap under 10 px on both axes after integer division.
                int swipeDistance = (viewWidth *10) / 100;
                int tapDistance = (viewWidth * 1) / 100;

                float upX = event.getX();
                float upY = event.getY();

                float deltaX = upX - downX;
                float deltaY = upY - downY;

                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);

                if (absDeltaX > absDeltaY) {
                    if (absDeltaX > swipeDistance) {
                        // A rightward drag (positive deltaX) reports LEFT, and a downward drag
                        // (positive deltaY) reports UP.
                        if (deltaX > 0)
                            callback.onSwipe(GestureListener.Direction.LEFT);
                        else
                            callback.onSwipe(GestureListener.Direction.RIGHT);
                        return true;
                    }
                }
                else if (absDeltaY > absDeltaX) {
                    if (absDeltaY > swipeDistance) {
                        if (deltaY > 0)
                            callback.onSwipe(GestureListener.Direction.UP);
                        else
                            callback.onSwipe(GestureListener.Direction.DOWN);
                        return true;
                    }
                }

                    // Reached when the drag was too short for a swipe or equal on both axes; the
                    // tap's side comes from the outer fifths of the width.
                    if (absDeltaX < tapDistance && absDeltaY < tapDistance) {

                        if (upX < viewWidth * 0.2f)
                            callback.onTap(GestureListener.Direction.LEFT);
                        else if (upX > viewWidth * 0.8f)
                            callback.onTap(GestureListener.Direction.RIGHT);
                        else
                            callback.onTap(GestureListener.Direction.NONE);
                        return true;
                    }
                break;
        }
        return false;
    }

    /**
     * Clears pan and zoom at once, without animation, and re-reads the image size; a null argument
     * keeps the current zoomEnabled.
     */
    public void resetTransform(Boolean zoomEnable) {
        if (zoomEnable != null) zoomEnabled = zoomEnable;
        zoomTarget.setTranslationX(0);
        zoomTarget.setTranslationY(0);
        zoomTarget.setScaleX(1.0f);
        zoomTarget.setScaleY(1.0f);

        // Elements 2 and 3 of the returned bounds are taken as width and height.
        int[] imageRect = ImageBoundsUtils.getImageDisplayBounds(imageView);

        imageWidth = imageRect[2];
        imageHeight = imageRect[3];

        // Only the width is tested; when it falls back, the height comes from the GIF view too.
        if (imageWidth == 0) { // for GIF views
            imageWidth = gifView.getMovieWidth();
            imageHeight = gifView.getMovieHeight();
        }

        zoomTarget.getDisplay();
    }

}
