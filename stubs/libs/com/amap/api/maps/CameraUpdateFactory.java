/* Stand-in for the AMap SDK's CameraUpdateFactory: moves to a point, a zoom, or a box fitted into the view. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 19f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, clamp(zoom)));
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(target, c.zoom));
    }

    /** Like newLatLng: moves the centre and keeps the zoom. */
    public static CameraUpdate changeLatLng(final LatLng target) {
        return newLatLng(target);
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(target, clamp(zoom)));
    }

    /**
     * Centres the box and takes the largest zoom at which it fits into the view less padding on each
     * side. Before the view is laid out only the centre moves.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((c, w, h) -> {
            double west = Projection.worldX(bounds.southwest.longitude, 1);
            double east = Projection.worldX(bounds.northeast.longitude, 1);
            double north = Projection.worldY(bounds.northeast.latitude, 1);
            double south = Projection.worldY(bounds.southwest.latitude, 1);
            LatLng center = Projection.fromWorld((west + east) / 2, (north + south) / 2, 1);
            int freeW = w - 2 * padding, freeH = h - 2 * padding;
            if (freeW <= 0 || freeH <= 0) return new CameraPosition(center, c.zoom);
            double scale = Math.min(freeW / Math.max(east - west, 1e-12), freeH / Math.max(south - north, 1e-12));
            float zoom = (float) (Math.log(scale / Projection.TILE) / Math.log(2));
            return new CameraPosition(center, clamp(zoom));
        });
    }

    static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
