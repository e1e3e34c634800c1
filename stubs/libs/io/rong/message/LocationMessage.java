/* Stand-in for the RongCloud IM SDK's location message: a point, its place name and a map image. */
package io.rong.message;

import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import io.rong.imlib.model.MessageContent;

public class LocationMessage extends MessageContent {

    private final double lat;
    private final double lng;
    private final String poi;
    private final Uri imgUri;

    private LocationMessage(double lat, double lng, String poi, Uri imgUri) {
        this.lat = lat;
        this.lng = lng;
        this.poi = poi;
        this.imgUri = imgUri;
    }

    public static LocationMessage obtain(double lat, double lng, String poi, Uri imgUri) {
        return new LocationMessage(lat, lng, poi, imgUri);
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getPoi() {
        return poi;
    }

    /** The map image file in Base64, or null when it is not a readable local file. */
    public String getBase64() {
        if (imgUri == null || imgUri.getPath() == null) return null;
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(imgUri.getPath()).toPath()), Base64.NO_WRAP);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
