/*
 * Stand-in for the AMap SDK's MapView: a plain view that draws its AMap's areas, lines and markers
 * over a plain background (Web Mercator projection around the camera target); dragging it pans the
 * camera. The lifecycle calls keep the camera across a saved instance state.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {

    private static final int BACKGROUND = 0xFFEAEEE4;
    private static final String STATE_CAMERA = "amap.camera";

    private final AMap map = new AMap(this);
    private float lastX, lastY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (camera != null) {
            map.setCamera(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2]));
        }
    }

    /**
     * This stub leaves onResume, onPause and onLowMemory empty, while the SDK's MapView resumes
     * and pauses its map rendering in these calls.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[]{c.target.latitude, c.target.longitude, c.zoom});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This stub only pans the map with one-finger drags. The SDK's MapView also zooms, rotates
        // and tilts the map by gestures.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                LatLng target = map.fromScreen(getWidth() / 2f - (event.getX() - lastX),
                        getHeight() / 2f - (event.getY() - lastY));
                lastX = event.getX();
                lastY = event.getY();
                map.setCamera(new CameraPosition(target, map.getCameraPosition().zoom));
                map.reportCameraChange(false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                map.reportCameraChange(true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
