/*
 * Stand-in for a Google Play services type, which no registry here serves: empty, only so that
 * Braintree classes load. Nothing on this SDK's paths calls it.
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener {
    }
}
