/*
 * Reads the last known fix once, when the tracker is built. GPS comes first, with the network
 * provider as the fallback. Both coordinates are 0 when neither provider has a fix or location
 * permission is missing.
 */
package com.zenvolor.parisdolmusu.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSTracker
{
    private Location location;

    public GPSTracker(Activity activity)
    {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try
        {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        catch (SecurityException e)
        {
            // Without location permission the lookup throws SecurityException, so the getters
            // report 0, 0.
            location = null;
        }
    }

    public double getLatitude()
    {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude()
    {
        return location == null ? 0 : location.getLongitude();
    }
}
