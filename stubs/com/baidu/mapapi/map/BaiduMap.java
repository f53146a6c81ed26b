package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

/** Stand-in for the Baidu map SDK's map: it keeps the view's centre and markers and shows them in its {@link MapView}. */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView view;
    private final StringBuilder markers = new StringBuilder();

    BaiduMap(MapView view) {
        this.view = view;
    }

    /** The stand-in draws every map type alike. */
    public void setMapType(int mapType) {
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (markers.length() == 0) {
            view.setText(text(update.target) + String.format(Locale.US, " (zoom %.0f)", update.zoom));
        }
    }

    public void addOverlay(MarkerOptions options) {
        if (markers.length() > 0) {
            markers.append('\n');
        }
        markers.append(text(options.position));
        view.setText(markers);
        if (options.icon != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(0, options.icon.resourceId, 0, 0);
        }
    }

    private static String text(LatLng point) {
        return String.format(Locale.US, "%.6f, %.6f", point.latitude, point.longitude);
    }
}
