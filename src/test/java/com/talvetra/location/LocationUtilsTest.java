/*
 * Checks that location fixes from the Robolectric shadow LocationManager reach listeners as
 * "lat,lng" strings or "error <type>" entries, recorded in one list whose order the asserts
 * compare. The first test runs through the LocationUtils singleton, and the second uses a
 * GoogleLocation instance directly. Each test grants both location permissions and enables
 * providers before registering. Fixes are injected with simulateLocation and only reach listeners
 * once the main looper is idled, so every simulate is followed by an idle before the assert.
 */
package com.talvetra.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import com.talvetra.location.google.GoogleLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/** A one-shot location delivered through LocationUtils, providers switched off and on, listeners leaving. */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    /**
     * Builds a platform fix for the given provider and coordinates, stamped with the current
     * wall-clock time.
     */
    private static android.location.Location at(String provider, double lat, double lng) {
        android.location.Location location = new android.location.Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationIsDeliveredAndAReEnabledProviderIsUsedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager manager = shadowOf(app.getSystemService(LocationManager.class));
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        List<String> events = new ArrayList<>();
        LocationUtils locationUtils = LocationUtils.getInstance();
        locationUtils.register(new LocationConfig.Builder().setContext(app).setType(LocationConfig.TYPE_GMAP)
                .setModel(LocationConfig.MODEL_HIGHT_ACCURACY).build());
        locationUtils.addLocationListener(new ILocationlistener() {
            // Doubles print through Java's toString, so longitude 121.0 appears as "121.0" and the
            // expected string is "14.5,121.0".
            @Override public void onLocation(Location location) { events.add(location.getLat() + "," + location.getLng()); }
            @Override public void onError(int type, String msg) { events.add("error " + type); }
        });

        locationUtils.startLocation();
        // startLocation registers its provider listener without a fixed delay, so this polls up to
        // 500 times at 10 ms (about 5 s), idling the main looper each pass, until the network
        // provider has a listener to receive the simulated fix.
        for (int i = 0; i < 500 && manager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        manager.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 14.5, 121.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("14.5,121.0"), events);
        // getLocation keeps the last delivered fix, so it still reads 14.5 after the callback has
        // run.
        assertEquals(14.5, locationUtils.getLocation().getLat(), 0);

        // Turning the network provider off after locationNow makes the listener hear onError with
        // type -1, and turning it back on lets updates resume on that same provider.
        locationUtils.locationNow();
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // No listener moved to GPS while network was briefly off, so the next fix must arrive
        // through the network provider.
        assertTrue(manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        manager.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 10.0, 20.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("14.5,121.0", "error -1", "10.0,20.0"), events);
    }

    @Test
    public void aListenerMayRemoveItselfWhenALocationArrives() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager manager = shadowOf(app.getSystemService(LocationManager.class));
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        GoogleLocation client = new GoogleLocation();
        // Only the network provider is enabled and no model is set, so this client runs on the
        // builder's default model.
        client.register(new LocationConfig.Builder().setContext(app).setType(LocationConfig.TYPE_GMAP).build());

        List<String> events = new ArrayList<>();
        client.addLocationListener(new ILocationlistener() {
            @Override public void onLocation(Location location) { events.add(location.getLat() + "," + location.getLng()); }
            @Override public void onError(int type, String msg) { }
        });
        client.addLocationListener(new ILocationlistener() {
            // Removes itself from inside its own callback, so dispatch must survive a listener
            // list changing mid-iteration: the expected events show "once" exactly once and the
            // first listener still heard both fixes.
            @Override public void onLocation(Location location) { events.add("once"); client.removeLocationListener(this); }
            @Override public void onError(int type, String msg) { }
        });
        client.startLocation();
        manager.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 1.0, 2.0));
        shadowOf(Looper.getMainLooper()).idle();
        // A second locationNow asks again, so the fix at 3.0,4.0 reaches only the listener that
        // stayed.
        client.locationNow();
        manager.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 3.0, 4.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1.0,2.0", "once", "3.0,4.0"), events);
    }
}
