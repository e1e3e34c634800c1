/* Part of the AMap stand-in: Web Mercator arithmetic between degrees and pixels for the map view. */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

final class Projection {

    static final double TILE = 256;
    private static final double MAX_LAT = 85.05112878;

    private Projection() {
    }

    /** Size in pixels of the whole world at a zoom. */
    static double worldSize(float zoom) {
        return TILE * Math.pow(2, zoom);
    }

    static double worldX(double longitude, double size) {
        return (longitude + 180) / 360 * size;
    }

    static double worldY(double latitude, double size) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    static LatLng fromWorld(double x, double y, double size) {
        double longitude = x / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, longitude);
    }
}
