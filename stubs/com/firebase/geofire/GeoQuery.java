// Stand-in for GeoFire's GeoQuery (GeoFire works over the realtime database, Google's servers): it
// watches the GeoFire node and tells its listeners which keys enter the circle (centre, radius in
// km, great-circle distance), move inside it, and leave it.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoQuery {
    private final DatabaseReference reference;
    private final GeoLocation center;
    private final double radius;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    private Map<String, GeoLocation> inside = new HashMap<>();
    private boolean ready;
    private final ValueEventListener watcher = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            changed(snapshot);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            for (GeoQueryEventListener listener : new ArrayList<>(listeners)) {
                listener.onGeoQueryError(error);
            }
        }
    };

    GeoQuery(DatabaseReference reference, GeoLocation center, double radius) {
        this.reference = reference;
        this.center = center;
        this.radius = radius;
    }

    /**
     * A listener added after the first gets no replay of the keys already inside or of readiness;
     * GeoFire's GeoQuery reports those to it at once.
     */
    public void addGeoQueryEventListener(GeoQueryEventListener listener) {
        listeners.add(listener);
        if (listeners.size() == 1) {
            reference.addValueEventListener(watcher);
        }
    }

    public void removeAllListeners() {
        listeners.clear();
        reference.removeEventListener(watcher);
        inside = new HashMap<>();
        ready = false;
    }

    /**
     * Each change rereads the whole node and filters it by distance, where GeoFire queries geohash
     * ranges; an entry whose "l" is not a two-number list is ignored.
     */
    private void changed(DataSnapshot snapshot) {
        Map<String, GeoLocation> now = new HashMap<>();
        Object keys = snapshot.getValue();
        if (keys instanceof Map) {
            for (Object key : ((Map<?, ?>) keys).keySet()) {
                Object l = snapshot.child(key + "/l").getValue();
                if (l instanceof List && ((List<?>) l).size() == 2) {
                    GeoLocation location = new GeoLocation(((Number) ((List<?>) l).get(0)).doubleValue(), ((Number) ((List<?>) l).get(1)).doubleValue());
                    if (center.distanceTo(location) <= radius) {
                        now.put(key.toString(), location);
                    }
                }
            }
        }
        for (GeoQueryEventListener listener : new ArrayList<>(listeners)) {
            for (Map.Entry<String, GeoLocation> key : now.entrySet()) {
                if (!inside.containsKey(key.getKey())) {
                    listener.onKeyEntered(snapshot.child(key.getKey()), key.getKey(), key.getValue());
                } else if (!inside.get(key.getKey()).equals(key.getValue())) {
                    listener.onKeyMoved(snapshot.child(key.getKey()), key.getKey(), key.getValue());
                }
            }
            for (String key : inside.keySet()) {
                if (!now.containsKey(key)) {
                    listener.onKeyExited(key);
                }
            }
        }
        inside = now;
        if (!ready) {
            ready = true;
            for (GeoQueryEventListener listener : new ArrayList<>(listeners)) {
                listener.onGeoQueryReady();
            }
        }
    }
}
