// Stand-in for Google Play services' location listener (a client of the Google Play services app,
// a host that can't run here).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
