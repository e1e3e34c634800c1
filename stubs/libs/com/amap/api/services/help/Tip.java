/* Stand-in for the AMap search SDK's Tip: a suggested place for a typed keyword. */
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {

    String poiID;
    String name;
    String address;
    String district;
    LatLonPoint point;

    Tip() {
    }

    public String getPoiID() {
        return poiID;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** City and district, e.g. "北京市东城区". */
    public String getDistrict() {
        return district;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
