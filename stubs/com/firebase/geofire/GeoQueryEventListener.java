// Stand-in for GeoFire's query listener (GeoFire works over the realtime database, Google's servers).
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

public interface GeoQueryEventListener {
    void onKeyEntered(DataSnapshot data, String key, GeoLocation location);

    void onKeyExited(String key);

    void onKeyMoved(DataSnapshot data, String key, GeoLocation location);

    void onGeoQueryReady();

    void onGeoQueryError(DatabaseError error);
}
