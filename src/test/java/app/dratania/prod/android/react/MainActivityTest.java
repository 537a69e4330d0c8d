/*
 * Checks that starting the Capacitor MainActivity against a running OidcIssuer brings the AppAuth
 * plugin up ready and signed out, and that the flag for falling back to unencrypted auth storage
 * is saved.
 */
package app.dratania.prod.android.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.OidcIssuer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
    @Test
    public void startLoadsAppAuthWhichFetchesItsIssuerAndSaysItIsReady() throws Exception {
        try (OidcIssuer issuer = new OidcIssuer()) {
            CapacitorApp app = new CapacitorApp(issuer.getIssuer());

            // isReady true means the issuer's configuration was fetched before the ready event
            // came.
            assertEquals(true, app.ready.result.getBool("isReady"));
            assertEquals(false, app.ready.result.getBool("isLoggedIn"));
            // The encrypted store cannot open here, and the fallback to the plain one is kept.
            assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE)
                    .getBoolean("ForceUseUnencryptedAuthStorage", false));
        }
    }
}
