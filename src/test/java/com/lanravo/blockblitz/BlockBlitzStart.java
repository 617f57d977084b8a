package com.lanravo.blockblitz;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as Android does, with Robolectric as the host, then makes the calls that Unity's
 * scripts make; the app's log goes to standard output. Run it with the README's start command.
 * Surefire's default run leaves it out, and it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockBlitzStart
{
    /** Builds the activity that the manifest's MAIN/LAUNCHER entry names, with that intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException
    {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanravo.blockblitz");
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent);
    }

    @Test
    public void start() throws Exception
    {
        ShadowLog.stream = System.out;
        ActivityController<? extends Activity> game = launch().create().start().resume().visible();
        Activity activity = game.get();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));

        UnityPlayerActivity.create(activity);
        UnityPlayerActivity.proGameStarted(1042);
        UnityPlayerActivity.firstProGame(1042);
        UnityPlayerActivity.test(7);

        game.pause().stop().destroy();
    }
}
