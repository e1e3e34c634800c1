/*
 * Stand-in for the AMap SDK's map controller (MapView.getMap()): keeps the camera, markers, lines and
 * areas it is given, has its MapView draw them, and reports each camera change to the listener on the
 * main thread after the change.
 */
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.908722, 116.397499), 10f);
    private OnCameraChangeListener cameraChangeListener;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.change.apply(camera, view.getWidth(), view.getHeight());
        view.invalidate();
        final CameraPosition position = camera;
        post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(position);
                cameraChangeListener.onCameraChangeFinish(position);
            }
        });
    }

    /** Moves at once: the stand-in draws no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons, view);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    /** The markers on the map. */
    public List<Marker> getMapScreenMarkers() {
        // Returns every marker on the map, whether or not it lies inside the view. The AMap SDK
        // lists only the markers within the current screen.
        return new ArrayList<>(markers);
    }

    /** Removes every marker, line and area. */
    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        view.invalidate();
    }

    /** Draws the map view into a bitmap and hands it over on the main thread. */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            listener.onMapScreenShot(bitmap);
        });
    }

    // ---- used by MapView

    void setCamera(CameraPosition position) {
        camera = position;
        view.invalidate();
    }

    void reportCameraChange(boolean finished) {
        if (cameraChangeListener == null) return;
        if (finished) {
            cameraChangeListener.onCameraChangeFinish(camera);
        } else {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** Screen point of a position for the current camera and view size. */
    float[] toScreen(LatLng p) {
        double size = Projection.worldSize(camera.zoom);
        double x = Projection.worldX(p.longitude, size) - Projection.worldX(camera.target.longitude, size);
        double y = Projection.worldY(p.latitude, size) - Projection.worldY(camera.target.latitude, size);
        return new float[]{(float) (x + view.getWidth() / 2.0), (float) (y + view.getHeight() / 2.0)};
    }

    LatLng fromScreen(float x, float y) {
        double size = Projection.worldSize(camera.zoom);
        double wx = Projection.worldX(camera.target.longitude, size) + x - view.getWidth() / 2.0;
        double wy = Projection.worldY(camera.target.latitude, size) + y - view.getHeight() / 2.0;
        return Projection.fromWorld(wx, wy, size);
    }

    void draw(Canvas canvas) {
        for (Polygon polygon : new ArrayList<>(polygons)) polygon.draw(canvas, toScreen(polygon.getPoints()));
        for (Polyline line : new ArrayList<>(polylines)) line.draw(canvas, toScreen(line.getPoints()));
        List<Marker> ordered = new ArrayList<>(markers);
        Collections.sort(ordered, Marker::compareOrder);
        for (Marker marker : ordered) {
            if (marker.getPosition() == null) continue;
            float[] xy = toScreen(marker.getPosition());
            marker.draw(canvas, view.getContext(), xy[0], xy[1]);
        }
    }

    private float[] toScreen(List<LatLng> points) {
        float[] xy = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            float[] p = toScreen(points.get(i));
            xy[2 * i] = p[0];
            xy[2 * i + 1] = p[1];
        }
        return xy;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
