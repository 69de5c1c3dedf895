/*
 * Starts the SDK in Application.onCreate, before any activity exists, so ExampleLauncher's class
 * rule must set the server property before this runs.
 */
package com.example.shop;

import android.app.Application;

import com.apptimize.Apptimize;

/** The example app's Application: it starts the SDK with its app key, as an integrating app does. */
public class ShopApplication extends Application {
    public static final String APP_KEY = "example-app-key";

    @Override
    public void onCreate() {
        super.onCreate();
        Apptimize.setup(this, APP_KEY);
    }
}
