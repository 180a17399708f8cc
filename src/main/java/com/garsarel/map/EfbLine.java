/*
 * Polyline vector item: a list of lat/lng points with ARGB line, text and symbol colors, a line
 * width, and flags for showing distance and angle.
 */
package com.garsarel.map;

import java.util.ArrayList;
import java.util.List;

public class EfbLine extends EfbVector {
    public List<EfbLatLngPoint> points = new ArrayList<>();
    public int lineColor = 0xFFFF0000;
    public float lineWidth = 2.0f;
    public int textColor = 0xFFFF0000;
    public int symbolColor = 0xFFFF0000;
    public boolean showDistance = false;
    public boolean showAngle = false;
}
