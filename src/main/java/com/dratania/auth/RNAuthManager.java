/*
 * Exposes a logout method to JavaScript that opens the given end-session URL in a Custom Tab and
 * resolves the promise immediately.
 */
package com.dratania.auth;

import android.content.Intent;
import android.net.Uri;
import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dratania.utils.PromiseResults;
import com.dratania.utils.DrataniaLogger;

import javax.annotation.Nonnull;

public class RNAuthManager extends ReactContextBaseJavaModule {

    public RNAuthManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "RNAuthManager";
    }

    @ReactMethod
    public void logoutFromAuth(String endSessionEndpoint, Promise promise) {
        DrataniaLogger.INSTANCE.debug("logoutFromAuth was called with endpoint " + endSessionEndpoint);
        Uri uri = Uri.parse(endSessionEndpoint);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        // NEW_TASK is required here because the activity is started from the application context,
        // not from an activity.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        customTabsIntent.intent.setData(uri);

        getReactApplicationContext().startActivity(customTabsIntent.intent);

        // Resolves once the tab is launched, not when the browser session finishes.
        promise.resolve(PromiseResults.Resolve.getCode());
    }
}
