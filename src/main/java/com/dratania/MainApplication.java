/*
 * Sets up the application on the React Native navigation library. After the base startup it
 * initializes Intercom. It also builds the React gateway, whose host loads the JavaScript entry
 * module "index" and registers the native packages. The list built by getPackages reaches the host
 * through createAdditionalReactPackages. The host and the gateway both take their debug flag from
 * BuildConfig.DEBUG, which is false here.
 */
package com.dratania;

import androidx.annotation.Nullable;

import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.microsoft.appcenter.reactnative.analytics.AppCenterReactNativeAnalyticsPackage;
import com.microsoft.appcenter.reactnative.appcenter.AppCenterReactNativePackage;
import com.microsoft.appcenter.reactnative.crashes.AppCenterReactNativeCrashesPackage;
import com.oblador.keychain.KeychainPackage;
import com.reactcommunity.rnlocalize.RNLocalizePackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.checkbox.ReactCheckBoxPackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.viewpager.RNCViewPagerPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;
import com.reactnativenavigation.react.ReactGateway;
import com.rnappauth.RNAppAuthPackage;
import com.robinpowered.react.Intercom.IntercomPackage;
import com.dratania.attachments.RNAttachmentManagerPackage;
import com.dratania.auth.RNAuthManagerPackage;
import com.dratania.utils.RNActionSheet.RNActionSheetPackage;

import io.intercom.android.sdk.Intercom;

import java.util.Arrays;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

public class MainApplication extends NavigationApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the base application setup is finished first; the API key
        // and app ID come from the BuildConfig constants.
        Intercom.initialize(this, BuildConfig.IntercomApiKey, BuildConfig.IntercomAppId);
    }

    @Override
    protected ReactGateway createReactGateway() {
        // The host is an anonymous subclass so that it can override the JavaScript entry module
        // name; the gateway below receives the same debug flag as this host.
        NavigationReactNativeHost host = new NavigationReactNativeHost(this, isDebug(), createAdditionalReactPackages()) {
            @Override
            protected String getJSMainModuleName() {
                return "index";
            }
        };
        return new ReactGateway(this, isDebug(), host);
    }

    protected List<ReactPackage> getPackages() {
        // A new fixed-size list is built on each call. The App Center crash and analytics packages
        // read their sending and enabling modes from string resources, and the core App Center
        // package is placed last.
        return Arrays.<ReactPackage>asList(
            new MainReactPackage(),
            new RNLocalizePackage(),
            new KeychainPackage(),
            new AsyncStoragePackage(),
            new NetInfoPackage(),
            new RNAppAuthPackage(),
            new RNAttachmentManagerPackage(),
            new RNActionSheetPackage(),
            new SplashScreenReactPackage(),
            new IntercomPackage(),
            new RNCViewPagerPackage(),
            new RNAuthManagerPackage(),
            new ReactCheckBoxPackage(),
            new AppCenterReactNativeCrashesPackage(MainApplication.this,
              getResources().getString(R.string.appCenterCrashes_whenToSendCrashes)),
            new AppCenterReactNativeAnalyticsPackage(MainApplication.this,
              getResources().getString(R.string.appCenterAnalytics_whenToEnableAnalytics)),
            new AppCenterReactNativePackage(MainApplication.this)
        );
    }

    @Nullable
    @Override
    public List<ReactPackage> createAdditionalReactPackages() {
        // Hands the whole getPackages list, including MainReactPackage, to the host created in
        // createReactGateway.
        return getPackages();
    }

    @Override
    public boolean isDebug() {
        // Both the host and the gateway read this value, so a single BuildConfig flag switches
        // debug mode for the React runtime.
        return BuildConfig.DEBUG;
    }
}
