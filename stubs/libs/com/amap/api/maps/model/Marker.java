/* Stand-in for the AMap SDK's Marker: an image kept on a map (made by AMap.addMarker) and drawn by the map view. */
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

public final class Marker {

    private static long topCount;

    private final List<Marker> owner;
    private final View mapView;
    private LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV, rotateAngle;
    private boolean clickable = true;
    private float zIndex;
    private long topOrder;

    /** Made by the map stand-in: owner is the map's marker list, mapView is redrawn on each change. */
    public Marker(MarkerOptions options, List<Marker> owner, View mapView) {
        this.owner = owner;
        this.mapView = mapView;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotateAngle = options.rotateAngle;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.invalidate();
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        mapView.invalidate();
    }

    /** Draws this marker above all others, whatever their z-index. */
    public void setToTop() {
        topOrder = ++topCount;
        mapView.invalidate();
    }

    public void remove() {
        owner.remove(this);
        mapView.invalidate();
    }

    public void destroy() {
        remove();
    }

    /** Drawing order: by z-index, markers put on top last. */
    public static int compareOrder(Marker a, Marker b) {
        if (a.topOrder != b.topOrder) return Long.compare(a.topOrder, b.topOrder);
        return Float.compare(a.zIndex, b.zIndex);
    }

    /** Called by the map view stand-in with the screen point of the position. */
    public void draw(Canvas canvas, Context context, float x, float y) {
        canvas.save();
        canvas.rotate(-rotateAngle, x, y);
        Drawable drawable = icon == null ? null : icon.toDrawable(context);
        if (drawable == null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[]{icon == null ? 0f : icon.hue, 1f, 0.9f}));
            canvas.drawCircle(x, y - 16, 16, paint);
        } else {
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
            int left = Math.round(x - anchorU * w);
            int top = Math.round(y - anchorV * h);
            drawable.setBounds(left, top, left + w, top + h);
            drawable.draw(canvas);
        }
        canvas.restore();
    }
}
