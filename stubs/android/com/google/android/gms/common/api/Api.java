/*
 * Stand-in for a Google Play services type, which no registry here serves: empty, only so that
 * Braintree classes load. Nothing on this SDK's paths calls it.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }
}
