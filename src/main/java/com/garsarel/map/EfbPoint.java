/*
 * Single-location vector item with text and symbol colors, text size, rotation and an optional
 * icon Drawable.
 */
package com.garsarel.map;

import android.graphics.drawable.Drawable;

public class EfbPoint extends EfbVector {
    public EfbLatLngPoint point;
    public int textColor = 0xFFFF0000;
    public int symbolColor = 0xFFFF0000;
    public float textSize = 40.0f; //字体大小
    public float rotate = 0.0f; //角度
    public Drawable icon; //自定义图标
}
