// Stand-in for App Center Analytics (appcenter-analytics)'s React package: no native modules (see standin.EmptyReactPackage).
package com.microsoft.appcenter.reactnative.analytics;

import android.app.Application;

public class AppCenterReactNativeAnalyticsPackage extends standin.EmptyReactPackage {
    public AppCenterReactNativeAnalyticsPackage(Application application, String whenToEnableAnalytics) {
    }
}
