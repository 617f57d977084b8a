// Stand-in for Facebook's app events, an ad service that is not rebuilt here: it logs the user id,
// the user properties, the activation and each event with its value.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphRequest;

public class AppEventsLogger
{
    public static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context)  { Log.d(TAG, "activateApp " + context.getPackageName()); }
    public static void setUserID(String userId)      { Log.d(TAG, "setUserID " + userId); }

    public static void updateUserProperties(Bundle properties, GraphRequest.Callback callback)
    {
        Log.d(TAG, "updateUserProperties " + properties);
    }

    public static AppEventsLogger newLogger(Context context)
    {
        Log.d(TAG, "newLogger " + context.getPackageName());
        return new AppEventsLogger();
    }

    public void logEvent(String eventName)                    { Log.d(TAG, "logEvent " + eventName); }
    public void logEvent(String eventName, double valueToSum) { Log.d(TAG, "logEvent " + eventName + " " + valueToSum); }
}
