// Stand-in for the Intercom SDK (a hosted messaging service that cannot be reached here):
// initialize makes no network call.
package io.intercom.android.sdk;

import android.app.Application;

public class Intercom {
    public static void initialize(Application application, String apiKey, String appId) {
    }
}
