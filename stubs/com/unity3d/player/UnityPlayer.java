// Stand-in for the Unity engine's player view: the engine is not rebuilt here. It takes the calls
// that the activity makes and logs each one, so that a run shows what reached the player.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context)
    {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        Log.d(TAG, "created");
    }

    public void start()                                     { Log.d(TAG, "start"); }
    public void resume()                                    { Log.d(TAG, "resume"); }
    public void pause()                                     { Log.d(TAG, "pause"); }
    public void stop()                                      { Log.d(TAG, "stop"); }
    public void quit()                                      { Log.d(TAG, "quit"); }
    public void windowFocusChanged(boolean hasFocus)        { Log.d(TAG, "windowFocusChanged " + hasFocus); }
    public void lowMemory()                                 { Log.d(TAG, "lowMemory"); }
    public void configurationChanged(Configuration config)  { Log.d(TAG, "configurationChanged " + config); }

    public boolean injectEvent(InputEvent event)
    {
        Log.d(TAG, "injectEvent " + event);
        return true;
    }
}
