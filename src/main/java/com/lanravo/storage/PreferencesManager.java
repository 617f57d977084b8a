/*
 * Keeps one ETag per URL in a private SharedPreferences file named "lanravo_etags", opened through
 * the context that LanravoApplicationDelegate.onCreate stores. Dagger can build LanravoManager
 * through its @Inject constructor, scoped with @Singleton.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.LanravoApplicationDelegate;

import javax.inject.Inject;
import javax.inject.Singleton;

public class PreferencesManager
{
    /**
     * The ETag of each URL, kept under the exact URL string, query included.
     */
    @Singleton
    public static class LanravoManager
    {
        private static final String NAME = "lanravo_etags";

        private final SharedPreferences mPreferences;

        @Inject
        LanravoManager()
        {
            // getContext returns null until LanravoApplicationDelegate.onCreate has run, so
            // building a manager before that throws a NullPointerException.
            mPreferences = LanravoApplicationDelegate.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }

        public boolean hasETag(String url)
        {
            return mPreferences.contains(url);
        }

        public String getETag(String url)
        {
            // Null when nothing is kept for this exact string, so "/news?page=1" and
            // "/news?page=2" never share an ETag.
            return mPreferences.getString(url, null);
        }

        public void updateETag(String url, String eTag)
        {
            // apply updates the in-memory map at once and writes to disk later, so a getETag right
            // after sees the new value.
            mPreferences.edit().putString(url, eTag).apply();
        }
    }
}
