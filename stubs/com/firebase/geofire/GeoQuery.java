// Stand-in for GeoFire's GeoQuery (GeoFire works over the realtime database, Google's servers).
package com.firebase.geofire;

public abstract class GeoQuery {
    public abstract void addGeoQueryEventListener(GeoQueryEventListener listener);

    public abstract void removeAllListeners();
}
