/*
 * Mutable holder for a latitude and longitude pair; both are 0.0 until set.
 */
package com.talvetra.location;

/**
 * A delivered position, in degrees.
 */
public class Location {
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
