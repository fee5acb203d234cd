// Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult: called members only.
package com.google.android.gms.common;

public final class ConnectionResult {

    /**
     * The availability check found usable Play services.
     */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
