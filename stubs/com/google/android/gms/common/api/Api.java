// Stand-in for Google Play services' Api (a client of the Google Play services app, a host that
// can't run here).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
