/*
 * Stand-in for Google Play services, which no reachable registry serves: an OAuth scope that a
 * GoogleApiClient asks for.
 */
package com.google.android.gms.common.api;

public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
