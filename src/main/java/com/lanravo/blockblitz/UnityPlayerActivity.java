/*
 * Hosts a UnityPlayer as the activity's only view and forwards Android lifecycle, memory,
 * configuration, focus and input events to it. Static methods set up Adjust and AppEventsLogger
 * tracking and record pro-game events from outside the activity. create() must run before
 * proGameStarted() or firstProGame(), because both use the static logger that only create()
 * assigns.
 */
package com.lanravo.blockblitz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;

    /**
     * Shared by all static methods; stays null until create() runs.
     */
    static AppEventsLogger logger;


    // Setup activity layout
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The player fills the whole window and takes focus so key events reach it.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    public static void  proGameStarted(int proId){
        // The numeric id is turned into a string for setUserID, e.g. 42 becomes "42".
        AppEventsLogger.setUserID(proId + "");
        Bundle parameters = new Bundle();
        parameters.putString("$user_type", "PRO");
        parameters.putString("Pro_Player_Status", "PRO");
        // The callback is empty, so the result of the property update is ignored.
        AppEventsLogger.updateUserProperties(parameters, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
            }
        });
        Log.d("proGameStarted","This is my id: " + proId);
        Adjust.trackEvent(new AdjustEvent("ADJUST_PRO_GAME_EVENT_TOKEN"));
        // Logged only after the user id and properties above are set; fails if create() has not
        // run.
        logger.logEvent("fb_mobile_spent_credits");
        logger.logEvent("Pro_Games",1.0);
    }
    public static void  firstProGame(int proId){
        logger.logEvent("fb_mobile_achievement_unlocked");
        logger.logEvent("Pro_Players",1.0);
        AppEventsLogger.setUserID(proId  + "");
        Adjust.trackEvent(new AdjustEvent("ADJUST_FIRST_PRO_GAME_EVENT_TOKEN"));
        Log.d("firstProGame","This is my id: " + proId);
    }

    /**
     * The argument must be a Context, or the cast throws ClassCastException. Adjust is started in
     * the production environment with verbose logging, then app events are activated and the
     * shared logger is built from the same context.
     */
    public static void create(Object _obj){
        Log.d("TEST",_obj.toString());
        Context _context = (Context) _obj;
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String adjustEnvoronment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(_context, appToken, adjustEnvoronment);
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
        AppEventsLogger.activateApp(_context);

        // FB initalization
        logger = AppEventsLogger.newLogger(_context);


    }


    public static void  test(int test){
        Log.d("TEST",test +"");
    }


    @Override protected void onNewIntent(Intent intent)
    {
        // Keep the latest intent available through getIntent()
        setIntent(intent);
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        // Unity is shut down before the activity's own teardown.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        // Adjust.onPause here and Adjust.onResume in onResume mark when the app leaves and returns
        // to the foreground.
        Adjust.onPause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        Adjust.onResume();
    }

    // Start Unity
    @Override protected void onStart()
    {
        super.onStart();
        mUnityPlayer.start();
    }

    // Stop Unity
    @Override protected void onStop()
    {
        super.onStop();
        mUnityPlayer.stop();
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical level is passed on as low memory; every other trim level is ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean     onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    /**
     * The boolean from injectEvent becomes the handled flag returned to Android.
     */
    @Override public boolean     onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    @Override public boolean     onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to Unity; all other key events take the normal
        // dispatch path, which reaches onKeyDown and onKeyUp above.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }


}
