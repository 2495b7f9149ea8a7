package com.talvetra.location.google;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.talvetra.location.ILocationClient;
import com.talvetra.location.ILocationlistener;
import com.talvetra.location.LocationConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleLocation implements ILocationClient {
    private static final String TAG = "GoogleLocation";
    private Context context;
    private LocationConfig config;
    private LocationManager manager;
    private volatile com.talvetra.location.Location mLocation;
    private List<ILocationlistener> sMultiListener = new CopyOnWriteArrayList<>();
    private List<String> providers;
    private GoogleApiClient apiClient;
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            StringBuilder builder = new StringBuilder();
            for (String s : bundle.keySet()) {
                builder.append(s).append("=");
            }

        }

        @Override
        public void onConnectionSuspended(int cause) {
        }
    };
    private GoogleApiClient.OnConnectionFailedListener failedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }
    };
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            mLocation = new com.talvetra.location.Location();
            mLocation.setLat(location.getLatitude());
            mLocation.setLng(location.getLongitude());

            if (sMultiListener.size() > 0) {
                for (ILocationlistener listener : sMultiListener) {
                    if (listener != null) {
                        listener.onLocation(mLocation);
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            providers.add(provider);
            resetLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {
            providers.remove(provider);
            if (sMultiListener.size() > 0) {
                for (ILocationlistener listener : sMultiListener) {
                    if (listener != null) {
                        listener.onError(-1, "");
                    }
                }
            }
        }
    };

    @Override
    public void register(LocationConfig config) {
        this.context = config.getContext();
        this.config = config;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            providers = manager.getProviders(true);
        }
    }

    @Override
    public void resetOption(LocationConfig config) {
        register(config);
        resetLocation();
    }

    @Override
    public void startLocation() {
        resetLocation();
    }

    @Override
    public void stopLocation() {
    }

    @Override
    public void locationNow() {
        resetLocation();
    }

    @Override
    public void addLocationListener(ILocationlistener listener) {
        if (sMultiListener != null && sMultiListener.contains(listener) == false) {
            sMultiListener.add(listener);
        }
    }

    @Override
    public void removeLocationListener(ILocationlistener listener) {
        if (sMultiListener != null && sMultiListener.contains(listener)) {
            sMultiListener.remove(listener);
        }
    }

    public void resetLocation() {
        try {
            if (providers == null || providers.size() == 0) {
                register(config);
            }
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
            } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.getMainLooper());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public com.talvetra.location.Location getLocation() {
        return mLocation;
    }

    private void initApi(LocationConfig config) {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(config.getContext())
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(failedListener)
                    .addApi(LocationServices.API)
                    .build();
            apiClient.connect();
        }

    }
}
