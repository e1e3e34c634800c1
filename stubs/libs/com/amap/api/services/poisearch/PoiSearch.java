/*
 * Stand-in for the AMap search SDK's PoiSearch: answers from the place list of Places, keeping the
 * places whose name or address holds the keyword, in the query's city, and within the bound's radius
 * (nearest first), at most a page of them. The types of the query are not looked at.
 */
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PoiSearch {

    public static class Query {
        private final String keyword;
        private final String city;
        private int pageSize = 20;

        public Query(String keyword, String types) {
            this(keyword, types, "");
        }

        public Query(String keyword, String types, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.city = city == null ? "" : city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        /** radius in metres. */
        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private final Query query;
    private SearchBound bound;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /** Runs at once on the calling thread. */
    public PoiResult searchPOI() {
        ArrayList<PoiItem> items = new ArrayList<>();
        for (Places.Place p : Places.PLACES) {
            if (!p.name.contains(query.keyword) && !p.address.contains(query.keyword)) continue;
            if (!Places.sameCity(p.city, query.city)) continue;
            int distance = -1;
            if (bound != null) {
                distance = Math.round(AMapUtils.calculateLineDistance(
                        new LatLng(bound.center.getLatitude(), bound.center.getLongitude()), new LatLng(p.lat, p.lng)));
                if (distance > bound.radius) continue;
            }
            items.add(new PoiItem(p.name, p.city, distance));
        }
        if (bound != null) {
            Collections.sort(items, Comparator.comparingInt(PoiItem::getDistance));
        }
        while (items.size() > query.pageSize) items.remove(items.size() - 1);
        return new PoiResult(items);
    }
}
