// Stand-in for GeoFire (it works over the realtime database, Google's servers): each key's node
// holds its geohash ("g") and [latitude, longitude] ("l"), written to the realtime database
// stand-in.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeoFire {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private final DatabaseReference reference;

    public interface CompletionListener {
        void onComplete(String key, DatabaseError error) throws Exception;
    }

    public GeoFire(DatabaseReference reference) {
        this.reference = reference;
    }

    public void setLocation(String key, GeoLocation location, CompletionListener listener) {
        Map<String, Object> node = new HashMap<>();
        node.put("g", geohash(location, 10));
        node.put("l", Arrays.asList(location.latitude, location.longitude));
        reference.child(key).setValue(node).addOnCompleteListener(task -> {
            try {
                // The listener always gets a null error here, even if the write fails; GeoFire
                // passes the database error instead.
                listener.onComplete(key, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(reference, center, radius);
    }

    /** The geohash of the location: longitude and latitude halvings interleaved, 5 bits a character. */
    static String geohash(GeoLocation location, int precision) {
        double[] latitude = {-90, 90};
        double[] longitude = {-180, 180};
        StringBuilder hash = new StringBuilder();
        int bits = 0;
        int value = 0;
        boolean even = true;
        while (hash.length() < precision) {
            double[] range = even ? longitude : latitude;
            double coordinate = even ? location.longitude : location.latitude;
            double middle = (range[0] + range[1]) / 2;
            value <<= 1;
            if (coordinate > middle) {
                value |= 1;
                range[0] = middle;
            } else {
                range[1] = middle;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(value));
                bits = 0;
                value = 0;
            }
        }
        return hash.toString();
    }
}
