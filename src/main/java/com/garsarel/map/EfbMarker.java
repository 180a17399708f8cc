package com.garsarel.map;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * Marker item; string fields default to empty rather than null, so MarkerUtils can read
 * description without a null check. point and icon start null.
 */
public class EfbMarker {
    public String id = ""; //ID号
    public String title = ""; //名称
    public String description = ""; //描述
    public String time = ""; //时间
    public int type = 0; //样式类型 0:点 1:箭头
    public EfbLatLngPoint point; //中心点位
    public int textColor = Color.parseColor("#0056EF"); //字体颜色
    public int symbolColor = 0xFFFF0000; //无自定义图标时默认图标的颜色
    public float textSize = 40.0f; //字体大小
    public float rotate = 0.0f; //角度
    public float height = 0.0f; // 海拔
    public Drawable icon; //自定义图标,             如果自定义优先级高
}
