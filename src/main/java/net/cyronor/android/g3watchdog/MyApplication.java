/*
 * Application subclass whose onCreate only runs the base implementation.
 */
package net.cyronor.android.g3watchdog;

import android.app.Application;

/**
 * Main application class.
 */
public class MyApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
