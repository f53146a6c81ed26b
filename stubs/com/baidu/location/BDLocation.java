package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's fix, as {@link LocationClient} builds it from Android's
 * LocationManager and Geocoder. Coordinates stay as Android gives them (WGS84). With no fix the
 * coordinates are 0 and the address and city null.
 */
public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String addrStr;
    private final String city;

    BDLocation(double latitude, double longitude, String addrStr, String city) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
        this.city = city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getCity() {
        return city;
    }
}
