/* Stand-in for the AMap SDK's Polygon: an area kept on a map (made by AMap.addPolygon), drawn by the map view, that tells whether a point lies inside it. */
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<Polygon> owner;
    private final View mapView;
    private final List<LatLng> points;
    private final boolean visible;
    private final float strokeWidth;
    private final int strokeColor, fillColor;

    /** Made by the map stand-in: owner is the map's area list, mapView is redrawn on removal. */
    public Polygon(PolygonOptions options, List<Polygon> owner, View mapView) {
        this.owner = owner;
        this.mapView = mapView;
        points = new ArrayList<>(options.points);
        visible = options.visible;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /** Even-odd ray casting in the latitude/longitude plane. */
    public boolean contains(LatLng point) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            LatLng a = points.get(i), b = points.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude)
                    / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    public void remove() {
        owner.remove(this);
        mapView.invalidate();
    }

    /** Called by the map view stand-in with the screen points (x0, y0, x1, y1, ...) of getPoints(). */
    public void draw(Canvas canvas, float[] xy) {
        if (!visible || xy.length < 6) return;
        Path path = new Path();
        path.moveTo(xy[0], xy[1]);
        for (int i = 2; i + 1 < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawPath(path, paint);
        }
    }
}
