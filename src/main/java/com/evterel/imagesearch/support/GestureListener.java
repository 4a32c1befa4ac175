/*
 * Abstract callback receiving swipe and tap directions, with an optional zoom notification that
 * does nothing by default.
 */
package com.evterel.imagesearch.support;

public abstract class GestureListener {
    public enum Direction { RIGHT, LEFT, UP, DOWN, NONE }
    public abstract void onSwipe(Direction direction);
    public abstract void onTap(Direction direction);
    public void onZoom(float newScale, float focusX, float focusY) {}
}
