/*
 * Stand-in for the AMap location SDK's AMapLocation: one location fix. The device is played by
 * system properties: amap.lat, amap.lng (degrees), amap.city, amap.address and amap.errorCode
 * (0 = success; any other value gives a failed fix with no position), each with a default.
 */
package com.amap.api.location;

public class AMapLocation {

    public static final double DEFAULT_LAT = 39.908722;
    public static final double DEFAULT_LNG = 116.397499;
    public static final String DEFAULT_CITY = "北京市";
    public static final String DEFAULT_ADDRESS = "北京市东城区东长安街天安门";

    private final double latitude;
    private final double longitude;
    private final String city;
    private final String address;
    private final int errorCode;

    private AMapLocation(double latitude, double longitude, String city, String address, int errorCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.address = address;
        this.errorCode = errorCode;
    }

    /** A fix read from the system properties now. */
    static AMapLocation fromSettings() {
        int errorCode = Integer.parseInt(System.getProperty("amap.errorCode", "0"));
        if (errorCode != 0) return new AMapLocation(0, 0, "", "", errorCode);
        return new AMapLocation(
                Double.parseDouble(System.getProperty("amap.lat", String.valueOf(DEFAULT_LAT))),
                Double.parseDouble(System.getProperty("amap.lng", String.valueOf(DEFAULT_LNG))),
                System.getProperty("amap.city", DEFAULT_CITY),
                System.getProperty("amap.address", DEFAULT_ADDRESS),
                0);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorCode == 0 ? "success" : "定位失败";
    }
}
