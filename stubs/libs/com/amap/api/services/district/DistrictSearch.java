/*
 * Stand-in for the AMap search SDK's DistrictSearch: finds the cities of Places whose name matches the
 * query's keywords ("北京" finds "北京市"), at once or, for searchDistrictAsyn, to the listener on the
 * main thread.
 */
package com.amap.api.services.district;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import java.util.ArrayList;

public class DistrictSearch {

    public interface OnDistrictSearchListener {
        void onDistrictSearched(DistrictResult result);
    }

    private DistrictSearchQuery query = new DistrictSearchQuery();
    private OnDistrictSearchListener listener;

    public DistrictSearch(Context context) {
    }

    public DistrictSearchQuery getQuery() {
        return query;
    }

    public void setQuery(DistrictSearchQuery query) {
        this.query = query;
    }

    public void setOnDistrictSearchListener(OnDistrictSearchListener listener) {
        this.listener = listener;
    }

    public DistrictResult searchDistrict() {
        ArrayList<DistrictItem> found = new ArrayList<>();
        String keywords = query.getKeywords();
        for (Places.City city : Places.CITIES) {
            if (!keywords.isEmpty() && Places.sameCity(city.name, keywords)) {
                found.add(new DistrictItem(city.name, new LatLonPoint(city.lat, city.lng)));
            }
        }
        return new DistrictResult(found);
    }

    public void searchDistrictAsyn() {
        final DistrictResult result = searchDistrict();
        final OnDistrictSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l != null) l.onDistrictSearched(result);
        });
    }
}
