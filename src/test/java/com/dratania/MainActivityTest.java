/*
 * Starts the React Native MainActivity and checks that the splash dialog is showing and that three
 * of the project's modules see this activity as current.
 */
package com.dratania;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsSplashAndHandsTheActivityToTheProjectModules() throws Exception {
        RunningApp app = new RunningApp();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // getCurrentActivity is not public, so it is reached through reflection and called on each
        // named module.
        Method currentActivity = ReactContextBaseJavaModule.class.getDeclaredMethod("getCurrentActivity");
        currentActivity.setAccessible(true);
        for (String name : new String[] {"RNAttachmentManager", "RNActionSheet", "RNAuthManager"}) {
            assertSame(app.activity, currentActivity.invoke(app.module(name)));
        }
    }
}
