/*
 * Stand-in for the AMap search SDK's Inputtips: answers from the place list of Places, keeping the
 * places whose name or address holds the keyword and, when the query limits the city, that are in
 * its city. An empty keyword gives no tips.
 */
package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

    private final InputtipsQuery query;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    /** Runs at once on the calling thread. */
    public List<Tip> requestInputtips() {
        List<Tip> tips = new ArrayList<>();
        if (query.keyword.isEmpty()) return tips;
        for (Places.Place p : Places.PLACES) {
            if (!p.name.contains(query.keyword) && !p.address.contains(query.keyword)) continue;
            if (query.getCityLimit() && !Places.sameCity(p.city, query.city)) continue;
            Tip tip = new Tip();
            tip.poiID = p.id;
            tip.name = p.name;
            tip.address = p.address;
            tip.district = p.city + p.district;
            tip.point = new LatLonPoint(p.lat, p.lng);
            tips.add(tip);
        }
        return tips;
    }
}
