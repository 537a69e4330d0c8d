// Stand-in for react-native-navigation v2's application: onCreate sets up the React gateway that
// the subclass creates.
package com.reactnativenavigation;

import android.app.Application;

import androidx.annotation.Nullable;

import com.facebook.react.ReactPackage;
import com.reactnativenavigation.react.ReactGateway;

import java.util.List;

/**
 * getReactGateway gives null until onCreate has made the subclass's gateway.
 */
public abstract class NavigationApplication extends Application {
    private ReactGateway reactGateway;

    @Override
    public void onCreate() {
        super.onCreate();
        reactGateway = createReactGateway();
    }

    protected abstract ReactGateway createReactGateway();

    public ReactGateway getReactGateway() {
        return reactGateway;
    }

    public abstract boolean isDebug();

    @Nullable
    public abstract List<ReactPackage> createAdditionalReactPackages();
}
