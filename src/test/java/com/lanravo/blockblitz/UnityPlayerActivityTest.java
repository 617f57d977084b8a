/*
 * Launches the manifest's launcher activity before each test, through BlockBlitzStart.launch, and
 * checks what reaches the player and the analytics loggers by reading Robolectric's log under the
 * tags UnityPlayer, Adjust, AppEventsLogger and TEST. Tests clear the log before the step they
 * check, since the launch in launch() has already logged the create, start and resume calls.
 */
package com.lanravo.blockblitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
    private ActivityController<UnityPlayerActivity> game;
    private UnityPlayerActivity activity;

    @Before
    @SuppressWarnings("unchecked")
    public void launch() throws Exception
    {
        // The cast assumes the launcher entry names UnityPlayerActivity; mUnityPlayer is then
        // reachable from this package.
        game = (ActivityController<UnityPlayerActivity>) BlockBlitzStart.launch();
        // Takes the activity to a visible, resumed state, so its window and focus can be checked.
        activity = game.create().start().resume().visible().get();
    }

    /** The messages logged under a tag since the log was last cleared, in order. */
    private static List<String> logs(String tag)
    {
        // getLogsForTag gives the items in the order they were logged.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void hostsThePlayerThroughItsLifecycle()
    {
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player is the first child of the content view.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertTrue(activity.mUnityPlayer.hasFocus());
        // Not cleared yet, so these are the launch's own calls.
        assertEquals(Arrays.asList("created", "start", "resume"), logs("UnityPlayer"));
        assertEquals(Arrays.asList("onResume"), logs("Adjust"));

        // Cleared so that only the teardown's calls remain.
        ShadowLog.clear();
        game.pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "stop", "quit"), logs("UnityPlayer"));
        assertEquals(Arrays.asList("onPause"), logs("Adjust"));
    }

    @Test
    public void tellsThePlayerOfFocusMemoryAndConfiguration()
    {
        ShadowLog.clear();
        game.windowFocusChanged(false);
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        // With onLowMemory giving one lowMemory, the two expected entries mean only one of these
        // three trim levels reaches the player.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // A copy of the current configuration with only the orientation changed.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        game.configurationChange(landscape);

        List<String> calls = logs("UnityPlayer");
        assertEquals(Arrays.asList("windowFocusChanged false", "lowMemory", "lowMemory"), calls.subList(0, 3));
        assertEquals(4, calls.size());
        // Configuration's text includes "land" for a landscape orientation.
        assertTrue(calls.get(3).startsWith("configurationChanged") && calls.get(3).contains("land"));
    }

    @Test
    public void handsInputToThePlayer()
    {
        ShadowLog.clear();
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Each key and touch is expected to be consumed, which makes dispatch return true.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        // A scroll arrives through onGenericMotionEvent, not dispatchTouchEvent.
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 10, 20, 0)));

        List<String> calls = logs("UnityPlayer");
        assertEquals(4, calls.size());
        // KEYCODE_A prints as keyCode=29 in KeyEvent's text.
        assertTrue(calls.get(0).contains("ACTION_DOWN, keyCode=29"));
        assertTrue(calls.get(1).contains("ACTION_UP, keyCode=29"));
        assertTrue(calls.get(2).contains("MotionEvent { action=ACTION_DOWN"));
        assertTrue(calls.get(3).contains("MotionEvent { action=ACTION_SCROLL"));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        game.newIntent(intent);
        // The activity is expected to make the new intent its own.
        assertSame(intent, activity.getIntent());
    }

    @Test
    public void multiKeyEventsSkipNormalDispatch()
    {
        // A view that takes every key keeps normal dispatch from reaching onKeyDown
        activity.mUnityPlayer.setOnKeyListener((view, keyCode, event) -> true);
        ShadowLog.clear();

        // Consumed by the listener, so nothing reaches the player.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(0, logs("UnityPlayer").size());
        // This constructor builds an ACTION_MULTIPLE event for the text "ab", which still reaches
        // the player despite the listener.
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        List<String> calls = logs("UnityPlayer");
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).contains("ACTION_MULTIPLE"));
    }

    @Test
    public void createSetsUpAdjustAndFacebook()
    {
        ShadowLog.clear();
        UnityPlayerActivity.create(activity);
        // One Adjust start with production environment and verbose logging.
        assertEquals(Arrays.asList("onCreate token=YOUR_ADJUST_APP_TOKEN environment=production logLevel=VERBOSE"),
                logs("Adjust"));
        // activateApp comes before newLogger, both for the app's package.
        assertEquals(Arrays.asList("activateApp com.lanravo.blockblitz", "newLogger com.lanravo.blockblitz"),
                logs("AppEventsLogger"));
    }

    @Test
    public void proGameStartedLogsTheProPlayer()
    {
        // create runs first so the loggers exist; the clear leaves only proGameStarted's messages.
        UnityPlayerActivity.create(activity);
        ShadowLog.clear();
        UnityPlayerActivity.proGameStarted(42);
        List<String> facebook = logs("AppEventsLogger");
        assertEquals(Arrays.asList("trackEvent ADJUST_PRO_GAME_EVENT_TOKEN"), logs("Adjust"));
        assertEquals("setUserID 42", facebook.get(0));
        assertTrue(facebook.get(1).contains("$user_type=PRO") && facebook.get(1).contains("Pro_Player_Status=PRO"));
        // After setUserID and the user properties come the spent-credits and Pro_Games events.
        assertEquals(Arrays.asList("logEvent fb_mobile_spent_credits", "logEvent Pro_Games 1.0"), facebook.subList(2, 4));
    }

    @Test
    public void firstProGameLogsTheNewProPlayer()
    {
        UnityPlayerActivity.create(activity);
        ShadowLog.clear();
        UnityPlayerActivity.firstProGame(42);
        List<String> facebook = logs("AppEventsLogger");
        assertEquals(Arrays.asList("trackEvent ADJUST_FIRST_PRO_GAME_EVENT_TOKEN"), logs("Adjust"));
        // Here setUserID comes last, after both events.
        assertEquals(Arrays.asList("logEvent fb_mobile_achievement_unlocked", "logEvent Pro_Players 1.0", "setUserID 42"),
                facebook);
    }

    @Test
    public void testLogsItsNumber()
    {
        UnityPlayerActivity.test(7);
        // The number is logged as text under the tag TEST.
        assertEquals(Arrays.asList("7"), logs("TEST"));
    }
}
