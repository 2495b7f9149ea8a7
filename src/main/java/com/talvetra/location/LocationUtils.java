package com.talvetra.location;

import com.talvetra.location.google.GoogleLocation;
import com.talvetra.module_thread.task.AbsJob;
import com.talvetra.module_thread.task.ThreadPool;

public final class LocationUtils implements ILocationClient {

    private volatile ILocationClient iLocationClient;
    private volatile LocationConfig config;

    private LocationUtils() {
    }

    public static LocationUtils getInstance() {
        return SingleHolder.INSTANCE;
    }

    private void createLocation(LocationConfig config) {
        this.config = config;
        if (iLocationClient != null) {
            iLocationClient.resetOption(config);
            return;
        }
        if (config.getType() == LocationConfig.TYPE_GMAP) {
            iLocationClient = new GoogleLocation();
        }
        if (iLocationClient != null) {
            iLocationClient.register(config);
        }
    }

    @Override
    public Location getLocation() {
        return iLocationClient == null ? null : iLocationClient.getLocation();
    }

    @Override
    public void register(LocationConfig config) {
        createLocation(config);
    }

    @Override
    public void resetOption(LocationConfig config) {
        if (iLocationClient != null) {
            iLocationClient.resetOption(config);
        } else {
            createLocation(config);
        }
    }

    @Override
    public void startLocation() {
        ThreadPool.submit(new AbsJob() {
            @Override
            protected void run() {
                if (iLocationClient != null) {
                    iLocationClient.startLocation();
                }
            }
        }, "startLocation");
    }

    @Override
    public void stopLocation() {
        if (iLocationClient != null) {
            iLocationClient.stopLocation();
        }
    }

    @Override
    public void locationNow() {
        if (iLocationClient != null) {
            iLocationClient.locationNow();
        }
    }

    @Override
    public void addLocationListener(ILocationlistener iLocationlistener) {
        if (iLocationlistener == null) {
            return;
        }
        if (iLocationClient != null) {
            iLocationClient.addLocationListener(iLocationlistener);
        }
    }

    @Override
    public void removeLocationListener(ILocationlistener iLocationlistener) {
        if (iLocationlistener == null) {
            return;
        }
        if (iLocationClient != null) {
            iLocationClient.removeLocationListener(iLocationlistener);
        }
    }

    public LocationConfig getConfig() {
        return config;
    }


    private static class SingleHolder {
        private static LocationUtils INSTANCE = new LocationUtils();
    }
}
