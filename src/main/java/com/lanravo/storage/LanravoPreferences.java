package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.LanravoApplicationDelegate;

/**
 * The SDK's settings, kept in the app's SharedPreferences.
 */
public class LanravoPreferences
{
    private static final String NAME = "lanravo";
    private static final String OTA_VERSION = "ota_version";

    private static LanravoPreferences sInstance;

    private final SharedPreferences mPreferences;

    private LanravoPreferences(Context context)
    {
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized LanravoPreferences instance()
    {
        if (sInstance == null)
        {
            sInstance = new LanravoPreferences(LanravoApplicationDelegate.getContext());
        }
        return sInstance;
    }

    /**
     * @return the OTA version, empty when none is kept: never null, as it goes into a header
     */
    public String getOTAVersion()
    {
        return mPreferences.getString(OTA_VERSION, "");
    }
}
