// Stand-in for react-native-navigation v2's React host: the real ReactNativeHost with the packages
// it is given.
package com.reactnativenavigation.react;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.List;

/**
 * Developer support and the package list come straight from the constructor arguments.
 */
public class NavigationReactNativeHost extends ReactNativeHost {
    private final boolean isDebug;
    private final List<ReactPackage> packages;

    public NavigationReactNativeHost(Application application, boolean isDebug, List<ReactPackage> packages) {
        super(application);
        this.isDebug = isDebug;
        this.packages = packages;
    }

    @Override
    public boolean getUseDeveloperSupport() {
        return isDebug;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        return packages;
    }
}
