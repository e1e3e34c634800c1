/* Stand-in for the AMap SDK's BitmapDescriptor: a marker's image (a drawn view, a drawable resource, or a default dot of a hue). */
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

    final Bitmap bitmap;
    final int resId;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, int resId, float hue) {
        this.bitmap = bitmap;
        this.resId = resId;
        this.hue = hue;
    }

    /** The image as a drawable, or null for a default dot. */
    Drawable toDrawable(Context context) {
        if (bitmap != null) return new android.graphics.drawable.BitmapDrawable(context.getResources(), bitmap);
        if (resId != 0) return context.getResources().getDrawable(resId);
        return null;
    }
}
