/*
 * Callback contract for marker taps, long presses and general gestures on a layer, each returning
 * a boolean.
 */
package com.garsarel.map;

public interface EfbGestureListener {
    boolean onItemSingleTapUp(EfbLayer layer, EfbMarker item);

    boolean onItemLongPress(EfbLayer layer, EfbMarker item);

    boolean onGesture(EfbLayer layer, EfbGesture gesture, EfbMotionEvent e);
}
