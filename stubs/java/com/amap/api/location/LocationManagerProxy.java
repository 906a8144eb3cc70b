// Stand-in for the AMap location SDK's LocationManagerProxy (com.amap.api.location, old 1.x API):
// fixes come from Android's LocationManager (network and GPS providers), the city is named through
// Android's Geocoder, and geofence alerts fire their PendingIntent with the int extra "status"
// (1 in, 0 out) when a fix crosses a fence.
package com.amap.api.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {
    private static final String TAG = "LocationManagerProxy";

    /** "lbs" is AMap's mixed positioning: the network provider helped by GPS. */
    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

    private static Geocoder sGeocoder;
    private static Context sGeocoderContext;

    private final Context mContext;
    private final LocationManager mLocationManager;
    /** The system listeners (one per provider) that forward fixes to each app listener. */
    private final Map<AMapLocationListener, List<LocationListener>> mRequests = new HashMap<AMapLocationListener, List<LocationListener>>();
    private final List<GeoFence> mFences = new ArrayList<GeoFence>();
    /** Watch every fix while fences are set. */
    private List<LocationListener> mFenceWatchers;

    private static class GeoFence {
        double latitude;
        double longitude;
        float radius;
        /** elapsedRealtime after which the fence is dropped, -1 = never. */
        long expireAt;
        PendingIntent intent;
        boolean inside;
    }

    private LocationManagerProxy(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each caller gets its own proxy, so one caller's destroy() leaves the others' updates and
     * fences in place.
     */
    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /**
     * The Geocoder that names the city of every fix (one per application).
     */
    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = context.getApplicationContext();
        if (sGeocoder == null || sGeocoderContext != app) {
            sGeocoder = new Geocoder(app, Locale.CHINA);
            sGeocoderContext = app;
        }
        return sGeocoder;
    }

    /**
     * Delivers fixes to the listener on the main looper. A negative minTime asks for one fix only.
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        removeUpdates(listener);
        final boolean once = minTime < 0;
        LocationListener forwarder = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (once) {
                    removeUpdates(listener);
                }
                listener.onLocationChanged(toAMapLocation(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }
        };
        // Unlike AMap, which locates with the provider named in the call, this stub ignores the
        // provider argument and always listens on both the network and GPS providers the device
        // has.
        mRequests.put(listener, requestUpdates(once ? 0 : minTime, minDistance, forwarder));
    }

    public void removeUpdates(AMapLocationListener listener) {
        List<LocationListener> forwarders = mRequests.remove(listener);
        if (forwarders != null) {
            removeAll(forwarders);
        }
    }

    /**
     * Watches a circle of radius metres. expiration is in ms, -1 = never expires. The intent is
     * sent with "status" 1 when a fix enters the circle and 0 when a later fix leaves it.
     */
    public void addGeoFenceAlert(double latitude, double longitude, float radius, long expiration,
                                 PendingIntent intent) {
        GeoFence fence = new GeoFence();
        fence.latitude = latitude;
        fence.longitude = longitude;
        fence.radius = radius;
        fence.expireAt = expiration < 0 ? -1 : SystemClock.elapsedRealtime() + expiration;
        fence.intent = intent;
        mFences.add(fence);
        if (mFenceWatchers == null) {
            mFenceWatchers = requestUpdates(0, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    checkFences(location);
                }
            });
        }
    }

    /** Removes every fence that sends this intent. */
    public void removeGeoFenceAlert(PendingIntent intent) {
        Iterator<GeoFence> it = mFences.iterator();
        while (it.hasNext()) {
            if (it.next().intent.equals(intent)) {
                it.remove();
            }
        }
        stopFenceWatcherIfIdle();
    }

    /** Drops all updates and fences of this proxy. */
    public void destroy() {
        for (List<LocationListener> forwarders : mRequests.values()) {
            removeAll(forwarders);
        }
        mRequests.clear();
        mFences.clear();
        stopFenceWatcherIfIdle();
    }

    /**
     * Registers one system listener per provider (the system keeps one registration per listener
     * object), each handing its fixes to target on the main looper.
     */
    private List<LocationListener> requestUpdates(long minTime, float minDistance,
                                                  final LocationListener target) {
        List<LocationListener> registered = new ArrayList<LocationListener>();
        List<String> available = mLocationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (available.contains(provider)) {
                LocationListener perProvider = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        target.onLocationChanged(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        target.onStatusChanged(provider, status, extras);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        target.onProviderEnabled(provider);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        target.onProviderDisabled(provider);
                    }
                };
                mLocationManager.requestLocationUpdates(provider, minTime, minDistance, perProvider,
                        Looper.getMainLooper());
                registered.add(perProvider);
            }
        }
        return registered;
    }

    private void removeAll(List<LocationListener> listeners) {
        for (LocationListener listener : listeners) {
            mLocationManager.removeUpdates(listener);
        }
    }

    private void stopFenceWatcherIfIdle() {
        if (mFences.isEmpty() && mFenceWatchers != null) {
            removeAll(mFenceWatchers);
            mFenceWatchers = null;
        }
    }

    private void checkFences(Location location) {
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        // A copy: sending may lead the app to change the fences.
        for (GeoFence fence : new ArrayList<GeoFence>(mFences)) {
            if (fence.expireAt != -1 && now > fence.expireAt) {
                mFences.remove(fence);
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.latitude, fence.longitude, distance);
            boolean inside = distance[0] <= fence.radius;
            if (inside != fence.inside) {
                fence.inside = inside;
                Intent status = new Intent();
                status.putExtra("status", inside ? 1 : 0);
                try {
                    fence.intent.send(mContext, 0, status);
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "geofence intent cancelled, fence removed");
                    mFences.remove(fence);
                }
            }
        }
        stopFenceWatcherIfIdle();
    }

    /** The fix with its city; the city stays null when the Geocoder names none. */
    private AMapLocation toAMapLocation(Location location) {
        AMapLocation aMapLocation = new AMapLocation(location.getProvider());
        aMapLocation.set(location);
        try {
            List<Address> addresses = getGeocoder(mContext).getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                aMapLocation.setCity(addresses.get(0).getLocality());
            }
        } catch (IOException e) {
            Log.w(TAG, "geocoder failed: " + e.getMessage());
        }
        return aMapLocation;
    }
}
