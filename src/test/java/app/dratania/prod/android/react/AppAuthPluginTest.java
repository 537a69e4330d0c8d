/*
 * Runs the Capacitor AppAuth plugin end to end under Robolectric, against an OidcIssuer that is
 * opened before each test and closed after it. Each test builds a CapacitorApp, which waits for
 * the plugin's appAuthReady event, then calls plugin methods with RecordingCall objects and reads
 * how they were resolved or rejected. completeInBrowser plays out the browser's part: it walks
 * AppAuth's management activity through the issuer's redirect and hands the result back to
 * MainActivity. Saved sign-in state is read straight from the "Prefs" shared preferences under
 * "AuthState", so tests can check what survives a restart or a logout.
 */
package app.dratania.prod.android.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.dratania.DeviceApps;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import standin.OidcIssuer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppAuthPluginTest {
    private OidcIssuer issuer;

    @Before
    public void startIssuer() throws Exception {
        issuer = new OidcIssuer();
    }

    @After
    public void stopIssuer() {
        issuer.close();
    }

    @Test
    public void unreachableIssuerLeavesThePluginNotReady() throws Exception {
        // The address is taken before closing, so the plugin is pointed at an issuer that no
        // longer answers; stopIssuer closes it a second time after the test.
        String address = issuer.getIssuer();
        issuer.close();
        CapacitorApp app = new CapacitorApp(address);

        // The ready event still arrives when the configuration fetch fails, just with isReady
        // false.
        assertFalse(app.ready.result.getBool("isReady"));
        RecordingCall status = new RecordingCall("getStatus");
        app.plugin.getStatus(status);
        assertFalse(status.result.getBool("isReady"));
        // getStatus then carries both the plugin's own message and the text of the exception that
        // caused it.
        assertTrue(status.result.getString("errorMessage").startsWith("Unable to fetch OIDC configuration: "));
        assertNotNull(status.result.getString("exceptionMessage"));

        RecordingCall login = new RecordingCall("login");
        app.plugin.login(login);
        assertEquals("Unable to login because AppAuth is not ready.", login.error);
    }

    @Test
    public void loginSignsInAndARestartedAppIsStillSignedIn() throws Exception {
        // Without an installed browser, login rejects at once, as the next test shows.
        DeviceApps.installBrowser();
        CapacitorApp app = new CapacitorApp(issuer.getIssuer());

        assertEquals(true, logIn(app).result.getBool("isLoggedIn"));

        // This second login is read without await or a browser step, so an already signed-in
        // plugin resolves it straight away.
        RecordingCall again = new RecordingCall("login");
        app.plugin.login(again);
        assertEquals(true, again.result.getBool("isLoggedIn"));

        // A second app on the same issuer starts from the saved state, so its ready event already
        // reports a signed-in user.
        assertEquals(true, new CapacitorApp(issuer.getIssuer()).ready.result.getBool("isLoggedIn"));
    }

    @Test
    public void loginRejectsWithoutBrowserAndWhenCancelled() throws Exception {
        CapacitorApp app = new CapacitorApp(issuer.getIssuer());
        RecordingCall noBrowser = new RecordingCall("login");
        app.plugin.login(noBrowser);
        assertEquals("No Android browser is available to perform the login.", noBrowser.error);

        DeviceApps.installBrowser();
        RecordingCall cancelled = new RecordingCall("login");
        app.plugin.login(cancelled);
        // The cancel is delivered to MainActivity as the result for the exact intent the plugin
        // started.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Login process has been cancelled by user.", cancelled.await().error);
    }

    @Test
    public void getAccessTokenRefreshesAnExpiredTokenAndSavesItAndReleasesTheBrowser() throws Exception {
        DeviceApps.installBrowser();
        CapacitorApp app = new CapacitorApp(issuer.getIssuer());
        assertEquals("Unable to get access token because user is not logged in.", accessToken(app).error);

        // expiresIn 0 makes the login's token already stale, so the later getAccessToken has to
        // refresh it.
        issuer.expiresIn = 0;
        logIn(app);

        issuer.expiresIn = 3600;
        // The Custom Tabs service gives the refreshing AuthorizationService something to bind; the
        // last assert checks that no binding is left afterwards.
        DeviceApps.installCustomTabsService();
        String expired = savedState();
        String refreshed = accessToken(app).result.getString("accessToken");
        // The refreshed token must be new, not found in the state saved before it, and must then
        // be present in the saved state.
        assertFalse(expired.contains(refreshed));
        assertTrue(savedState().contains(refreshed));
        // The refreshed token is fresh, so it is handed out as it is.
        assertEquals(refreshed, accessToken(app).result.getString("accessToken"));
        // Each request let go of the browser's service when it was done.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void logoutEndsTheSessionAndDropsTheSavedState() throws Exception {
        DeviceApps.installBrowser();
        CapacitorApp app = new CapacitorApp(issuer.getIssuer());
        RecordingCall loggedOut = new RecordingCall("logout");
        app.plugin.logout(loggedOut);
        // Logging out while signed out settles at once, with no browser step.
        assertTrue(loggedOut.settled);

        logIn(app);
        RecordingCall logout = new RecordingCall("logout");
        app.plugin.logout(logout);
        // Logout also goes through the browser, so it settles only after completeInBrowser.
        completeInBrowser(app);
        assertNull(logout.await().error);

        RecordingCall status = new RecordingCall("getStatus");
        app.plugin.getStatus(status);
        assertEquals(false, status.result.getBool("isLoggedIn"));
        // savedState returns "" when the AuthState key is absent, so this checks the key was
        // removed.
        assertEquals("", savedState());
    }

    private static RecordingCall logIn(CapacitorApp app) throws Exception {
        RecordingCall login = new RecordingCall("login");
        app.plugin.login(login);
        completeInBrowser(app);
        return login.await();
    }

    private static RecordingCall accessToken(CapacitorApp app) throws InterruptedException {
        RecordingCall call = new RecordingCall("getAccessToken");
        app.plugin.getAccessToken(call);
        return call.await();
    }

    private static String savedState() {
        // Same preferences file and key the plugin saves to; "" stands for no saved state.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("AuthState", "");
    }

    /**
     * Does the browser's part of the request that the plugin started: AppAuth's activity opens the
     * issuer's page, the issuer redirects back, and AppAuth's answer goes to MainActivity.
     */
    private static void completeInBrowser(CapacitorApp app) throws Exception {
        // The intent the plugin started for a result, which the returned result must be matched
        // to.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
        Uri page = shadowOf(management.get()).getNextStartedActivity().getData();
        // Redirects are not followed, so the Location header holds the issuer's redirect back to
        // the app rather than the page it leads to.
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        // Pausing and sending the redirect as a new intent mimics the browser returning to
        // AppAuth's activity, which then sets its result.
        management.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app.activity, redirect)).resume();
        ShadowActivity result = shadowOf(management.get());
        shadowOf(app.activity).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
    }
}
