/*
 * Shows the splash screen during startup of the navigation library's activity.
 */
package com.dratania;

import android.os.Bundle;

import com.reactnativenavigation.NavigationActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends NavigationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the splash screen covers the activity while it
        // initializes.
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);
    }
}
