package com.dratania;

import com.facebook.react.bridge.NativeModule;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the React Native app as its launcher does, and hands out the native modules that the
 * navigation gateway created for it.
 */
public class RunningApp {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) activity.getReactGateway().getNativeModules().get(name);
    }
}
