/*
 * Registers RNAuthManager with React Native as its only native module and supplies no view
 * managers.
 */
package com.dratania.auth;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class RNAuthManagerPackage implements ReactPackage {
    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // Each call creates a new RNAuthManager bound to the context it is given.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new RNAuthManager(reactContext));

        return modules;
    }
}
