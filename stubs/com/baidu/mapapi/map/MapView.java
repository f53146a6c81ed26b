package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Baidu map SDK's map view. A map renderer is not rebuilt here: this plain text
 * view shows the markers' coordinates (or the centre, before any marker), with the last marker's
 * image above them.
 */
public class MapView extends TextView {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public BaiduMap getMap() {
        return map;
    }
}
