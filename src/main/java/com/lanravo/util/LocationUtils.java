package com.lanravo.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;

/**
 * The device's location as the text of the X-Lanravo-Location header: "latitude,longitude".
 */
public class LocationUtils
{
    public interface LocationCallback
    {
        void onLocation(String location);
    }

    private static final String PROVIDER = LocationManager.GPS_PROVIDER;

    private final LocationManager mLocationManager;
    private final HandlerThread mThread = new HandlerThread("LanravoLocation");

    public LocationUtils(Context context)
    {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mThread.start();
    }

    /**
     * @return the last known fix, or null when there is none
     */
    public String getLastLocation()
    {
        return toHeader(mLocationManager.getLastKnownLocation(PROVIDER));
    }

    /**
     * Asks for a fresh fix. The callback gets it on the location thread, never on the caller's,
     * so the caller may block until it comes.
     */
    public void getForceUpdatedLocation(LocationCallback callback)
    {
        mLocationManager.requestSingleUpdate(PROVIDER,
                location -> callback.onLocation(toHeader(location)), mThread.getLooper());
    }

    private static String toHeader(Location location)
    {
        return location == null ? null : location.getLatitude() + "," + location.getLongitude();
    }
}
