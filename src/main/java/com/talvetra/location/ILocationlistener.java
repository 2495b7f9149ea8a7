package com.talvetra.location;

public interface ILocationlistener {
    void onLocation(Location mLocation);

    void onError(int type,String msg);
}
