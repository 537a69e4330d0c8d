// Stand-in for App Center (appcenter)'s React package: no native modules (see standin.EmptyReactPackage).
package com.microsoft.appcenter.reactnative.appcenter;

import android.app.Application;

public class AppCenterReactNativePackage extends standin.EmptyReactPackage {
    public AppCenterReactNativePackage(Application application) {
    }
}
