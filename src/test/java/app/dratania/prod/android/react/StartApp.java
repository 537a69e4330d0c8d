/*
 * Prints, rather than asserts, what each app shows once started: the React Native activity's
 * splash text and native module names, then the Capacitor app's AppAuth plugin id, issuer address,
 * ready event and getStatus answer.
 */
package app.dratania.prod.android.react;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dratania.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import standin.OidcIssuer;

/**
 * Starts both programs under Robolectric and prints what each shows: `mvn -B test -Dtest=StartApp`.
 * The Capacitor app's AppAuth plugin is pointed at the stand-in issuer on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {
    @Test
    public void start() throws Exception {
        RunningApp reactNative = new RunningApp();
        // The splash is taken as the latest dialog, and its content view's first child is read as
        // a TextView.
        ViewGroup splash = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        System.out.println("React Native app, com.dratania.MainActivity");
        System.out.println("  splash screen: " + ((TextView) splash.getChildAt(0)).getText()
                + (ShadowDialog.getLatestDialog().isShowing() ? " (showing)" : ""));
        System.out.println("  native modules: " + reactNative.activity.getReactGateway().getNativeModules().keySet());

        // Try-with-resources closes the issuer once the Capacitor lines are printed.
        try (OidcIssuer issuer = new OidcIssuer()) {
            CapacitorApp capacitor = new CapacitorApp(issuer.getIssuer());
            RecordingCall status = new RecordingCall("getStatus");
            capacitor.plugin.getStatus(status);
            System.out.println("Capacitor app, app.dratania.prod.android.react.MainActivity");
            System.out.println("  plugin: " + capacitor.activity.getBridge().getPlugin("AppAuth").getId()
                    + ", issuer " + issuer.getIssuer());
            System.out.println("  appAuthReady: " + capacitor.ready.result);
            // getStatus is read without await, so this prints whatever it answered synchronously.
            System.out.println("  getStatus: " + status.result);
        }
    }
}
