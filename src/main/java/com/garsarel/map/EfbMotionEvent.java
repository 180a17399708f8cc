/*
 * Carries a screen point together with a lat/lng point for onGesture callbacks.
 */
package com.garsarel.map;

import android.graphics.PointF;

public class EfbMotionEvent {
    public PointF screenPoint;
    public EfbLatLngPoint latLngPoint;
}
