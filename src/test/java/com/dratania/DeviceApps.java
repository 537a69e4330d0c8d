/*
 * Makes other apps appear on the Robolectric device by adding activities, intent filters, package
 * signatures and a bindable service to the shadow package manager, so intents and service bindings
 * the app starts resolve to them. The tests install only what a case needs, and each Robolectric
 * test starts without these apps.
 */
package com.dratania;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Binder;

import androidx.browser.customtabs.CustomTabsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Registers the device's other apps, which the app hands work to, with the package manager. */
public class DeviceApps {
    /**
     * The filter matches ACTION_VIEW links with the http or https scheme, so a login page or a web
     * link finds an app to open it.
     */
    public static void installBrowser() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        install("org.example.browser", filter);
    }

    /** The browser's Custom Tabs service, which each new AuthorizationService binds to. */
    public static void installCustomTabsService() {
        // Same package as installBrowser's activity; binding to this component returns a plain
        // Binder.
        ComponentName service = new ComponentName("org.example.browser", "org.example.browser.CustomTabs");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // Without this, bindService to the component would find nothing to hand back.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new Binder());
    }

    public static void install(String packageName, IntentFilter filter) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each package gets one activity named packageName plus ".Main"; the IfNotPresent call
        // keeps repeated installs to one activity.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, filter);
        // AppAuth reads a browser's signatures.
        packageManager.getInternalMutablePackageInfo(packageName).signatures = new Signature[] {new Signature(new byte[] {1})};
    }
}
