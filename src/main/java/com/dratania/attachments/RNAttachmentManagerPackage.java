/*
 * Hands React Native's bridge its attachment native module, built on the application context the
 * bridge passes in.
 */
package com.dratania.attachments;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers the attachment manager module with React Native; this package contributes no view managers.
 */
public class RNAttachmentManagerPackage implements ReactPackage {

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactApplicationContext) {
        // Arrays.asList gives a fixed-size list, and each call builds a fresh RNAttachmentManager
        // bound to that call's context.
        return Arrays.asList(new RNAttachmentManager(reactApplicationContext));
    }

}
