/* Stand-in for the AMap SDK's MovingPointOverlay: moves a marker along points at an even speed over a total duration, on the main thread. */
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MovingPointOverlay {

    private static final long FRAME_MS = 16;

    private final Marker marker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<>();
    private int totalDuration = 10;
    private long startTime;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            float fraction = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (totalDuration * 1000f));
            // This stub only moves the marker. The SDK's overlay also turns it to face along the
            // segment it is moving on.
            marker.setPosition(pointAt(fraction));
            if (fraction < 1f) handler.postDelayed(this, FRAME_MS);
        }
    };

    public MovingPointOverlay(AMap map, Marker marker) {
        this.marker = marker;
    }

    /** Puts the marker on the first point. */
    public void setPoints(List<LatLng> points) {
        stopMove();
        this.points.clear();
        this.points.addAll(points);
        if (!points.isEmpty()) marker.setPosition(points.get(0));
    }

    /** In seconds. */
    public int getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(int seconds) {
        totalDuration = seconds;
    }

    public void startSmoothMove() {
        if (points.size() < 2) return;
        stopMove();
        startTime = SystemClock.uptimeMillis();
        handler.post(step);
    }

    public void stopMove() {
        handler.removeCallbacks(step);
    }

    private LatLng pointAt(float fraction) {
        float total = 0;
        float[] legs = new float[points.size() - 1];
        for (int i = 0; i < legs.length; i++) {
            legs[i] = AMapUtils.calculateLineDistance(points.get(i), points.get(i + 1));
            total += legs[i];
        }
        float left = fraction * total;
        for (int i = 0; i < legs.length; i++) {
            if (left <= legs[i] && legs[i] > 0) {
                float f = left / legs[i];
                LatLng a = points.get(i), b = points.get(i + 1);
                return new LatLng(a.latitude + (b.latitude - a.latitude) * f, a.longitude + (b.longitude - a.longitude) * f);
            }
            left -= legs[i];
        }
        return points.get(points.size() - 1);
    }
}
