// Stand-in for the Adjust attribution SDK, an ad service that is not rebuilt and not served here:
// it logs what it is given.
package com.adjust.sdk;

import android.util.Log;

public class Adjust
{
    public static final String TAG = "Adjust";

    public static void onCreate(AdjustConfig config)
    {
        Log.d(TAG, "onCreate token=" + config.appToken + " environment=" + config.environment
                + " logLevel=" + config.logLevel);
    }

    public static void trackEvent(AdjustEvent event)  { Log.d(TAG, "trackEvent " + event.eventToken); }
    public static void onResume()                     { Log.d(TAG, "onResume"); }
    public static void onPause()                      { Log.d(TAG, "onPause"); }
}
