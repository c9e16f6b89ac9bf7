// Stand-in for GeoFire (it works over the realtime database, Google's servers).
// Not written yet: the realtime database issue gives it its behaviour over that stand-in.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

public class GeoFire {
    public interface CompletionListener {
        void onComplete(String key, DatabaseError error) throws Exception;
    }

    public GeoFire(DatabaseReference reference) {
        throw new UnsupportedOperationException("GeoFire stand-in: not available");
    }

    public void setLocation(String key, GeoLocation location, CompletionListener listener) {
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return null;
    }
}
