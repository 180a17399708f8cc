/*
 * Vector item carrying a list of lat/lng points with ARGB line, fill, text and symbol colors, line
 * width, fill alpha and an adjust-point flag.
 */
package com.garsarel.map;

import java.util.ArrayList;
import java.util.List;

public class EfbEllipse extends EfbVector {
    public List<EfbLatLngPoint> points = new ArrayList<>();
    public int lineColor = 0xFFFF0000;
    public float lineWidth = 1.0f;
    public int fillColor = 0xFF000000;
    public float fillAlpha = 0.5f;
    public int textColor = 0xFFFF0000;
    public int symbolColor = 0xFFFF0000;
    public boolean showAdjustPoint = true;
}
