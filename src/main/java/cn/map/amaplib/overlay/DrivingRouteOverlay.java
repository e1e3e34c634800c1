/*
 * Draws one driving route on an AMap map. The polyline runs through the start point, every step's
 * polyline points and the end point. There is a green start marker, a red end marker and,
 * optionally, a marker at the first point of each step after the first. addToMap calls
 * removeFromMap first, so calling it again replaces the drawn route instead of duplicating it.
 * zoomToSpan fits the camera to the same point list.
 */
package cn.map.amaplib.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

/**
 * 驾车路线图层：在地图上画出一条驾车路径（折线 + 起终点标记，可选各路段节点标记）。
 */
public class DrivingRouteOverlay {

    private static final int ROUTE_COLOR = Color.parseColor("#537EDC");
    private static final float ROUTE_WIDTH = 18f;

    private final AMap aMap;
    private final DrivePath drivePath;
    private final LatLng startPoint;
    private final LatLng endPoint;
    private boolean nodeIconVisible = true;
    private boolean throughPointIconVisible = true;

    private Polyline polyline;
    private final List<Marker> markers = new ArrayList<>();

    /**
     * context is not kept; start and end are converted to LatLng once here.
     */
    public DrivingRouteOverlay(Context context, AMap aMap, DrivePath path, LatLonPoint start, LatLonPoint end) {
        this.aMap = aMap;
        this.drivePath = path;
        this.startPoint = toLatLng(start);
        this.endPoint = toLatLng(end);
    }

    /** 是否显示路段节点标记 */
    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
    }

    /** 是否显示途经点标记（本图层不带途经点，只记下设置） */
    public void setThroughPointIconVisibility(boolean visible) {
        throughPointIconVisible = visible;
    }

    public void addToMap() {
        removeFromMap();
        polyline = aMap.addPolyline(new PolylineOptions().addAll(routePoints()).width(ROUTE_WIDTH).color(ROUTE_COLOR));
        markers.add(aMap.addMarker(new MarkerOptions().position(startPoint)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))));
        markers.add(aMap.addMarker(new MarkerOptions().position(endPoint)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))));
        if (nodeIconVisible) {
            List<DriveStep> steps = drivePath.getSteps();
            // Step 0 gets no node marker, and steps with an empty polyline are skipped.
            for (int i = 1; i < steps.size(); i++) {
                List<LatLonPoint> line = steps.get(i).getPolyline();
                if (line.isEmpty()) continue;
                // The 0.5/0.5 anchor centers the icon on the point.
                markers.add(aMap.addMarker(new MarkerOptions().position(toLatLng(line.get(0))).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))));
            }
        }
    }

    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        // Markers are removed from the map before the list is cleared, so the next addToMap starts
        // from an empty list.
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    /** 移动镜头，使整条路线留出 padding 像素边距后显示在地图内 */
    public void zoomToSpan(int padding) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Uses the same de-duplicated points as the polyline, so start and end are inside the
        // bounds.
        for (LatLng point : routePoints()) {
            builder.include(point);
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
    }

    /** 起点、各路段折线上的点、终点，相邻重复点只留一个 */
    private List<LatLng> routePoints() {
        List<LatLng> points = new ArrayList<>();
        points.add(startPoint);
        for (DriveStep step : drivePath.getSteps()) {
            for (LatLonPoint p : step.getPolyline()) {
                addDistinct(points, toLatLng(p));
            }
        }
        addDistinct(points, endPoint);
        return points;
    }

    private static void addDistinct(List<LatLng> points, LatLng point) {
        // points is not empty here, because routePoints adds startPoint first. Only the last point
        // is compared, so A, A, B, A becomes A, B, A.
        if (!points.get(points.size() - 1).equals(point)) {
            points.add(point);
        }
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
