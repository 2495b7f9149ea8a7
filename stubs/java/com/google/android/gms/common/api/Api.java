// Stand-in for Google Play services' Api token (play-services-base): the type of
// LocationServices.API, handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api<O> {
}
