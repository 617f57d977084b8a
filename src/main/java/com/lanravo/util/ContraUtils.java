package com.lanravo.util;

import android.util.Log;

/**
 * Logs at a level named by its letter: "d", "i" or "e" (anything else logs as verbose).
 */
public class ContraUtils
{
    public static void log(String tag, String level, String message)
    {
        int priority = "d".equals(level) ? Log.DEBUG : "i".equals(level) ? Log.INFO : "e".equals(level) ? Log.ERROR : Log.VERBOSE;
        Log.println(priority, tag, message);
    }

    public static void log(String tag, String level, Throwable throwable, String message)
    {
        log(tag, level, message + '\n' + Log.getStackTraceString(throwable));
    }
}
