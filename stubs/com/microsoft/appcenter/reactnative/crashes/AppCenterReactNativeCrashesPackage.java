// Stand-in for App Center Crashes (appcenter-crashes)'s React package: no native modules (see standin.EmptyReactPackage).
package com.microsoft.appcenter.reactnative.crashes;

import android.app.Application;

public class AppCenterReactNativeCrashesPackage extends standin.EmptyReactPackage {
    public AppCenterReactNativeCrashesPackage(Application application, String whenToSendCrashes) {
    }
}
