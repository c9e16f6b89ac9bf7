// Stand-in for GeoFire's GeoLocation (GeoFire works over the realtime database, Google's servers).
package com.firebase.geofire;

public final class GeoLocation {
    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
