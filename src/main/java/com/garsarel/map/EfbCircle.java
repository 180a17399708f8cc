package com.garsarel.map;

/**
 * A circle given by a center point and a radius in meters; center starts null.
 */
public class EfbCircle extends EfbVector {
    public EfbLatLngPoint center;
    public double radius = 5000;            //单位 米
    public float lineWidth = 2.0f;          //单位 点
    public int lineColor = 0xFF000000;      //边框颜色
    public int fillColor = 0xFF0000FF;      //填充颜色
    public float fillAlpha = 0.02f;         //填充透明度
    public int quadrantSegments = 128;      //缓冲区精度
}
