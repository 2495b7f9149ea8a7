package com.talvetra.location;

public interface ILocationClient {
    void register(LocationConfig config);

    void resetOption(LocationConfig config);

    void startLocation();

    void locationNow();

    void stopLocation();

    void removeLocationListener(ILocationlistener iLocationlistener);

    void addLocationListener(ILocationlistener iLocationlistener);

    Location getLocation();
}
