/* Stand-in for the AMap search SDK's PoiItem: a place found by PoiSearch, with its distance from the search centre. */
package com.amap.api.services.core;

public class PoiItem {

    private final String title;
    private final String cityName;
    private final int distance;

    public PoiItem(String title, String cityName, int distance) {
        this.title = title;
        this.cityName = cityName;
        this.distance = distance;
    }

    public String getTitle() {
        return title;
    }

    public String getCityName() {
        return cityName;
    }

    /** In metres from the centre of the search bound; -1 for a search without bound. */
    public int getDistance() {
        return distance;
    }
}
