/* Stand-in for the AMap SDK's Polyline: a line kept on a map (made by AMap.addPolyline) and drawn by the map view. */
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> owner;
    private final View mapView;
    private final List<LatLng> points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Made by the map stand-in: owner is the map's line list, mapView is redrawn on removal. */
    public Polyline(PolylineOptions options, List<Polyline> owner, View mapView) {
        this.owner = owner;
        this.mapView = mapView;
        points = new ArrayList<>(options.points);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(options.width);
        paint.setColor(options.color);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        owner.remove(this);
        mapView.invalidate();
    }

    /** Called by the map view stand-in with the screen points (x0, y0, x1, y1, ...) of getPoints(). */
    public void draw(Canvas canvas, float[] xy) {
        for (int i = 2; i + 1 < xy.length; i += 2) {
            canvas.drawLine(xy[i - 2], xy[i - 1], xy[i], xy[i + 1], paint);
        }
    }
}
