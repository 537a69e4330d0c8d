/*
 * Checks under Robolectric that the RNAuthManager module of a RunningApp opens the end-session URL
 * it is given as an activity with the new-task flag, starts exactly one activity, and resolves the
 * promise with "1".
 */
package com.dratania.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dratania.RecordingPromise;
import com.dratania.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNAuthManagerTest {
    @Test
    public void logoutFromAuthOpensTheEndSessionUrlOnceInANewTask() {
        RNAuthManager auth = new RunningApp().module("RNAuthManager");
        RecordingPromise promise = new RecordingPromise();

        auth.logoutFromAuth("https://sign-in.example/logout", promise);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://sign-in.example/logout"), started.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // getNextStartedActivity removes each intent it returns, so null on this second call
        // proves logout started only one activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("1", promise.value);
    }
}
