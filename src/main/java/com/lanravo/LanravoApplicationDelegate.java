package com.lanravo;

import android.app.Application;
import android.content.Context;

import com.lanravo.util.LocationUtils;

/**
 * The SDK's app-wide start. The app that embeds the SDK hands it its Application once, from its
 * own onCreate, before any Lanravo request is made.
 */
public class LanravoApplicationDelegate
{
    private static Context sContext;
    private static LocationUtils sLocationUtils;
    private static LanravoComponent sComponent;

    public static void onCreate(Application application)
    {
        sContext = application.getApplicationContext();
        sLocationUtils = new LocationUtils(sContext);
        sComponent = DaggerLanravoComponent.create();
    }

    public static Context getContext()
    {
        return sContext;
    }

    public static LocationUtils getLocationUtils()
    {
        return sLocationUtils;
    }

    public static LanravoComponent getComponent()
    {
        return sComponent;
    }
}
