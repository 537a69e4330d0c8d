// Stand-in for react-native-navigation v2's React gateway. React Native's JavaScript runtime does
// not run here, so the gateway does the host's part itself: when the activity is created it makes
// a ReactApplicationContext and keeps every package's native modules by name, and it hands the
// activity's lifecycle and results on to that context.
package com.reactnativenavigation.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReactGateway {
    private final Application application;
    private final NavigationReactNativeHost host;
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private ReactApplicationContext reactContext;

    public ReactGateway(Application application, boolean isDebug, NavigationReactNativeHost host) {
        this.application = application;
        this.host = host;
    }

    public void onActivityCreated(Activity activity) {
        reactContext = new ReactApplicationContext(application);
        nativeModules.clear();
        for (ReactPackage reactPackage : host.getPackages()) {
            // React Native creates a TurboReactPackage's modules (its own core ones) only when
            // JavaScript first asks for them, and no JavaScript runs here.
            if (!(reactPackage instanceof TurboReactPackage)) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    nativeModules.put(module.getName(), module);
                }
            }
        }
    }

    public void onActivityResumed(Activity activity) {
        reactContext.onHostResume(activity);
    }

    public void onActivityPaused() {
        reactContext.onHostPause();
    }

    public void onActivityDestroyed() {
        reactContext.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    public Map<String, NativeModule> getNativeModules() {
        return nativeModules;
    }
}
