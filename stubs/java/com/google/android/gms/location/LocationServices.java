// Stand-in for Google Play services' LocationServices (play-services-location): only the API
// token this project passes to GoogleApiClient.Builder.addApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api<Object> API = new Api<>();
}
