/* Stand-in for the AMap search SDK's DistrictSearchQuery: the name of the district (city) looked for. */
package com.amap.api.services.district;

public class DistrictSearchQuery {

    private String keywords = "";

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords == null ? "" : keywords;
    }
}
