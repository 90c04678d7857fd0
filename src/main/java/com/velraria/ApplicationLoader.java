/*
 * Keeps a process-wide Context in a static field, so classes without their own Context can get
 * one. onCreate sets it, and setApplicationContext can replace it.
 */
package com.velraria;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class ApplicationLoader extends Application {
    private static final String TAG="ApplicationLoader";

    /**
     * Volatile, so a value set on one thread is seen by readers on another.
     */
    private static volatile Context applicationContext;

    public static void setApplicationContext(Context applicationContext) {
        ApplicationLoader.applicationContext = applicationContext;
        Log.d(TAG, "setApplicationContext: ");
    }

    public static Context getInstance(){
        return applicationContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        Log.d(TAG, "ApplicationLoader onCreate: ");
    }
}
