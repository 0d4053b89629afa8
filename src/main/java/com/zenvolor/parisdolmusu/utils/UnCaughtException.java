/*
 * Logs any uncaught exception with the package name and thread name, then hands it to the default
 * handler that was installed when this one was built. The usual crash handling therefore still
 * follows. That earlier handler is captured in the constructor, so the object must be built before
 * it replaces the default.
 */
package com.zenvolor.parisdolmusu.utils;

import android.content.Context;
import android.util.Log;

public class UnCaughtException implements Thread.UncaughtExceptionHandler
{
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public UnCaughtException(Context context)
    {
        this.context = context;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        Log.e("UnCaughtException", "Crash in " + context.getPackageName() + " on thread " + thread.getName(), throwable);
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, throwable);
    }
}
