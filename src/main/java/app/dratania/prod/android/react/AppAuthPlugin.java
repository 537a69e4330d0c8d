/*
 * Exposes OpenID Connect login, logout, access-token retrieval and status to the Capacitor
 * JavaScript layer through the AppAuth library. load picks a preference store for the serialized
 * AuthState, restores any saved state and starts an asynchronous fetch of the issuer's discovery
 * document. Until that fetch succeeds, login, logout and getAccessToken reject, while getStatus
 * still answers. login and logout launch a browser activity whose result comes back to
 * handleLoginActivityResult or handleLogoutActivityResult, and these update _authState and persist
 * it through saveAuthState. getAccessToken refreshes tokens when needed and saves the state when
 * the token changes. _serviceConfiguration and _authState are the shared state behind isReady and
 * isLoggedIn.
 */
package app.dratania.prod.android.react;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Objects;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.EndSessionResponse;
import net.openid.appauth.ResponseTypeValues;

import org.json.JSONException;

/**
 * The name given here is the one the JavaScript side uses to reach these methods and to listen for
 * the appAuthReady event.
 */
@CapacitorPlugin(name = "AppAuth")
public class AppAuthPlugin extends Plugin {
    /**
     * Serves as both the authorization redirect and the post-logout redirect, so both browser
     * flows return through this one scheme.
     */
    private static final String CallbackUri = "app.dratania.prod.android.react:/";
    /**
     * Fallback issuer, used only when the plugin config has no "issuer" entry.
     */
    private static final String IssuerUri = "https://accounts.example";
    private static final String ClientId = "YOUR_CLIENT_ID";
    /**
     * Boolean flag kept in the plain "Prefs" store; once it is true, every later load skips the
     * encrypted store entirely.
     */
    private static final String ForceUseUnencryptedAuthStoragePreferenceKey = "ForceUseUnencryptedAuthStorage";
    /**
     * Used both as the file name of the encrypted store and as the key of the serialized AuthState
     * inside whichever store is active.
     */
    private static final String AuthStatePreferenceKey = "AuthState";

    /**
     * Set only when the discovery fetch fails, and reported as errorMessage while the plugin is
     * not ready.
     */
    private String _readyErrorMessage = null;
    private Exception _readyException = null;

    /**
     * Non-null only after a successful discovery fetch; it alone decides isReady.
     */
    private AuthorizationServiceConfiguration _serviceConfiguration = null;
    /**
     * Null when nothing is stored, after a logout, or when the stored JSON cannot be parsed.
     */
    private AuthState _authState = null;

    private SharedPreferences _prefs = null;
    /**
     * Either the encrypted store or _prefs itself; it is null only before load has run, which
     * saveAuthState and loadAuthState check for.
     */
    private SharedPreferences _authStatePrefs = null;

    @Override
    public void load() {
        // Initialize shared preferences
        _prefs = getContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // Read before any encryption attempt, so a device where creating the encrypted store
        // failed once does not retry it on each launch.
        boolean forceNonEncryptedAuthStore = _prefs.getBoolean(ForceUseUnencryptedAuthStoragePreferenceKey, false);

        // Initialize the shared preferences store to store Auth State
        if (forceNonEncryptedAuthStore) {
            Log.i(getLogTag(), "A prior app run forced using a non-encrypted store for AuthState.");
            _authStatePrefs = _prefs;
        } else {
            // Use an encrypted one by default
            try {
                Log.d(getLogTag(), "Initializing the encrypted shared preferences store...");
                var context = getContext();
                // Building the master key or opening the store can throw; any exception lands in
                // the fallback below.
                _authStatePrefs = EncryptedSharedPreferences.create(
                        context,
                        AuthStatePreferenceKey,
                        new MasterKey.Builder(context)
                                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                .build(),
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (Exception ex) {
                // The flag written below is never cleared by this code, so from now on auth state,
                // tokens included, lives in the unencrypted "Prefs" file.
                Log.e(getLogTag(), "Unable to initialize the encrypted shared preferences store. Reverting to non-encrypted store.", ex);
                // Revert to a non-encrypted shared preferences store
                _prefs.edit().putBoolean(ForceUseUnencryptedAuthStoragePreferenceKey, true).apply();
                _authStatePrefs = _prefs;
            }
        }

        // Restore AuthState if relevant
        loadAuthState();

        // Fetch OIDC configuration
        Log.d(getLogTag(), "Fetching OIDC configuration from issuer...");
        // The fetch is asynchronous, so load returns before readiness is known; calls that arrive
        // in the meantime see isReady as false and are rejected, and JavaScript learns the outcome
        // from the appAuthReady event.
        AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse(getConfig().getString("issuer", IssuerUri)),
                (serviceConfiguration, authException) -> {
                    Exception exception = authException;
                    if (authException != null) {
                        Log.e(getLogTag(), "Unable to fetch OIDC configuration.", authException);
                        _serviceConfiguration = null;
                        if (authException.getCause() != null && authException.getCause() instanceof Exception) {
                            // Report the underlying cause instead of the wrapping exception
                            exception = (Exception) authException.getCause();
                        }
                        // Only load starts the discovery fetch, so after a failure the plugin
                        // stays not ready until the next load.
                        _readyErrorMessage = "Unable to fetch OIDC configuration: " + exception.getLocalizedMessage();
                        _readyException = exception;
                    } else {
                        _serviceConfiguration = serviceConfiguration;
                        Log.d(getLogTag(), "AppAuth is ready!");
                    }
                    // Runs after both outcomes, so listeners get one event per load that carries
                    // the final readiness and login state.
                    notifyAppAuthStatus();
                }
        );
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        var result = new JSObject();
        // toString includes the exception class name, whereas the appAuthReady event carries only
        // getMessage.
        String exceptionMessage = _readyException != null ? _readyException.toString() : null;
        result.put("isReady", isReady());
        result.put("isLoggedIn", isLoggedIn());
        // Reported only while not ready; once discovery succeeds this is null.
        result.put("errorMessage", !isReady() ? _readyErrorMessage : null);
        result.put("exceptionMessage", exceptionMessage);
        call.resolve(result);
    }

    @PluginMethod
    public void login(PluginCall call) {
        if (!isReady()) {
            Log.e(getLogTag(), "Unable to login because AppAuth is not ready.");
            call.reject("Unable to login because AppAuth is not ready.");
            return;
        }

        // An existing authorized state skips the browser flow and resolves with the same shape as
        // a completed login.
        if (isLoggedIn()) {
            Log.d(getLogTag(), "Already logged in.");
            var result = new JSObject();
            result.put("isLoggedIn", true);
            call.resolve(result);
            return;
        }

        try {
            // Build the request
            var authRequest = new AuthorizationRequest.Builder(
                    _serviceConfiguration,
                    ClientId,
                    ResponseTypeValues.CODE,
                    Uri.parse(CallbackUri))
                    .setScopes(AuthorizationRequest.Scope.OPENID, AuthorizationRequest.Scope.PROFILE, AuthorizationRequest.Scope.EMAIL, AuthorizationRequest.Scope.OFFLINE_ACCESS, "dratania.user_info", "dratania.api.v3")
                    .build();
            var service = new AuthorizationService(getContext());
            var authIntent = service.getAuthorizationRequestIntent(authRequest);

            // Start the login activity
            Log.d(getLogTag(), "Starting the login activity...");
            // The string must match the name of an @ActivityCallback method; Capacitor keeps the
            // call pending and hands it, together with the activity result, to that method.
            startActivityForResult(call, authIntent, "handleLoginActivityResult");

        } catch (ActivityNotFoundException ex) {
            Log.e(getLogTag(), "No Android browser is available to perform the login.", ex);
            call.reject("No Android browser is available to perform the login.", ex);
        } catch (Exception ex) {
            Log.e(getLogTag(), "Unexpected exception when trying to initiate the login activity.", ex);
            call.reject("Unexpected exception when trying to initiate the login activity.", ex);
        }
    }

    @PluginMethod
    public void getAccessToken(PluginCall call) {
        if (!isReady()) {
            Log.e(getLogTag(), "Unable to get access token because AppAuth is not ready.");
            call.reject("Unable to get access token because AppAuth is not ready.");
            return;
        }

        if (!isLoggedIn()) {
            Log.e(getLogTag(), "Unable to get access token because user is not logged in.");
            call.reject("Unable to get access token because user is not logged in.");
            return;
        }

        try {
            Log.d(getLogTag(), "Requesting access token...");
            // Captured before the refresh so the callback can tell whether a different token came
            // back.
            String originalAccessToken = _authState.getAccessToken();
            var service = new AuthorizationService(this.getContext());
            // AppAuth calls back right away with the current tokens while they are fresh, or after
            // a refresh request otherwise; the service is disposed inside the callback because it
            // has to outlive that request.
            _authState.performActionWithFreshTokens(service, (accessToken, idToken, exception) -> {
                service.dispose();
                if (exception != null) {
                    Log.e(getLogTag(), "Unexpected exception when trying to get access token.", exception);
                    call.reject("Unexpected exception when trying to get access token.", exception);
                } else {
                    // Skips the store write when the cached token was reused unchanged.
                    if (!Objects.equals(accessToken, originalAccessToken)) {
                        // Access token has changed. Save new AuthState
                        saveAuthState();
                    }

                    var result = new JSObject();
                    result.put("accessToken", accessToken);
                    call.resolve(result);
                }
            });
        } catch (Exception ex) {
            Log.e(getLogTag(), "Unexpected exception when trying to get access token.", ex);
            call.reject("Unexpected exception when trying to get access token.", ex);
        }
    }

    @PluginMethod
    public void logout(PluginCall call) {
        if (!isReady()) {
            Log.e(getLogTag(), "Unable to logout because AppAuth is not ready.");
            call.reject("Unable to logout because AppAuth is not ready.");
            return;
        }

        // With no authorized state, logout resolves without contacting the issuer and leaves any
        // stored, unauthorized state as it is.
        if (!isLoggedIn()) {
            Log.d(getLogTag(), "Already logged out.");
            call.resolve();
            return;
        }

        try {
            // Build the request
            var endSessionRequest = new EndSessionRequest.Builder(_serviceConfiguration)
                    .setIdTokenHint(_authState.getIdToken())
                    .setPostLogoutRedirectUri(Uri.parse(CallbackUri))
                    .build();
            var service = new AuthorizationService(getContext());
            var endSessionIntent = service.getEndSessionRequestIntent(endSessionRequest);

            // Start the logout activity
            Log.d(getLogTag(), "Starting the logout activity...");
            startActivityForResult(call, endSessionIntent, "handleLogoutActivityResult");
        } catch (ActivityNotFoundException ex) {
            Log.e(getLogTag(), "No Android browser is available to perform the logout.", ex);
            call.reject("No Android browser is available to perform the logout.", ex);
        } catch (Exception ex) {
            Log.e(getLogTag(), "Unexpected exception when trying to initiate the logout activity.", ex);
            call.reject("Unexpected exception when trying to initiate the logout activity.", ex);
        }
    }

    @ActivityCallback
    private void handleLoginActivityResult(PluginCall call, ActivityResult activityResult) {
        Log.d(getLogTag(), "Got back from the login activity.");
        try {
            // Checked before reading the result data; a cancelled login returns here and leaves
            // the stored state untouched.
            if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
                Log.e(getLogTag(), "Login process has been cancelled by user.");
                call.reject("Login process has been cancelled by user.");
                return;
            }

            Intent intent = activityResult.getData();
            var response = AuthorizationResponse.fromIntent(intent);
            var ex = AuthorizationException.fromIntent(intent);

            // Built and saved before the error branches, so even a failed attempt replaces
            // whatever state was stored before.
            _authState = new AuthState(response, ex);
            saveAuthState();

            if (ex != null) {
                // Compares numeric codes rather than exception instances, since fromIntent builds
                // a new exception object.
                if (ex.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code) {
                    Log.e(getLogTag(), "Login process has been cancelled by user.", ex);
                    call.reject("Login process has been cancelled by user.", ex);
                } else if (ex.code == AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH.code) {
                    Log.e(getLogTag(), "State does not match.", ex);
                    call.reject("State does not match.", ex);
                } else {
                    Log.e(getLogTag(), "Unable to login.", ex);
                    call.reject("Unable to login.", ex);
                }
            } else {
                // Covers an intent that carries neither a response nor an error.
                if (response == null) {
                    Log.e(getLogTag(), "Unable to login: No response received.");
                    call.reject("Unable to login: No response received.");
                } else {
                    Log.d(getLogTag(), "Successfully logged in. Exchanging authorization code...");

                    // Exchange token with auth code
                    var tokenExchangeRequest = response.createTokenExchangeRequest();
                    var service = new AuthorizationService(getContext());
                    // The code exchange is asynchronous; the call is resolved or rejected only
                    // inside this callback, after the surrounding try block has returned.
                    service.performTokenRequest(
                            tokenExchangeRequest,
                            (tokenExchangeResponse, tokenExchangeException) -> {
                                service.dispose();
                                // Updated and saved before the error check, so a failed exchange
                                // is also recorded in the persisted state and isLoggedIn then
                                // reports false.
                                _authState.update(tokenExchangeResponse, tokenExchangeException);
                                saveAuthState();

                                if (tokenExchangeException != null) {
                                    Log.e(getLogTag(), "Unexpected exception when trying to exchange authorization code.", tokenExchangeException);
                                    call.reject("Unexpected exception when trying to exchange authorization code.", tokenExchangeException);
                                } else {
                                    if (tokenExchangeResponse == null) {
                                        Log.e(getLogTag(), "Unexpected empty response when trying to exchange authorization code.");
                                        call.reject("Unexpected empty response when trying to exchange authorization code.");
                                    } else {
                                        Log.d(getLogTag(), "Successfully exchanged authorization code.");
                                        var result = new JSObject();
                                        result.put("isLoggedIn", true);
                                        call.resolve(result);
                                    }
                                }
                            }
                    );
                }
            }
        } catch (Exception ex) {
            Log.e(getLogTag(), "Unexpected exception when handling the login intent result.", ex);
            call.reject("Unexpected exception when handling the login intent result.", ex);
        }
    }

    @ActivityCallback
    private void handleLogoutActivityResult(PluginCall call, ActivityResult activityResult) {
        Log.d(getLogTag(), "Got back from the logout activity.");
        try {
            // A cancelled logout returns before anything is cleared, so the user stays logged in
            // locally.
            if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
                Log.e(getLogTag(), "Logout process has been cancelled by user.");
                call.reject("Logout process has been cancelled by user.");
                return;
            }

            Intent intent = activityResult.getData();
            var response = EndSessionResponse.fromIntent(intent);
            var ex = AuthorizationException.fromIntent(intent);

            // Local state is cleared and the stored key removed before the result is examined, so
            // the app treats the user as logged out even when the issuer reports an error.
            _authState = null;
            saveAuthState();

            if (ex != null) {
                if (ex.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code) {
                    Log.e(getLogTag(), "Logout process has been cancelled by user.", ex);
                    call.reject("Logout process has been cancelled by user.", ex);
                } else {
                    Log.e(getLogTag(), "Unable to logout.", ex);
                    call.reject("Unable to logout.", ex);
                }
            } else {
                if (response == null) {
                    Log.e(getLogTag(), "Unable to logout: No response received.");
                    call.reject("Unable to logout: No response received.");
                } else {
                    Log.d(getLogTag(), "Successfully logged out.");
                    call.resolve();
                }
            }
        } catch (Exception ex) {
            Log.e(getLogTag(), "Unexpected exception when handling the login intent result.", ex);
            call.reject("Unexpected exception when handling the login intent result.", ex);
        }
    }

    private boolean isReady() {
        // Depends only on discovery; a restored AuthState by itself does not make the plugin
        // ready.
        return _serviceConfiguration != null;
    }

    private boolean isLoggedIn() {
        // Null state and a state that AppAuth does not consider authorized, such as one saved from
        // a failed login, both count as logged out.
        return _authState != null && _authState.isAuthorized();
    }

    private void notifyAppAuthStatus() {
        var result = new JSObject();
        result.put("isReady", isReady());
        result.put("isLoggedIn", isLoggedIn());
        result.put("errorMessage", !isReady() ? _readyErrorMessage : null);
        result.put("exceptionMessage", _readyException != null ? _readyException.getMessage() : null);
        // Only the discovery callback sends this event; login and logout changes reach JavaScript
        // through their call results or getStatus.
        notifyListeners("appAuthReady", result);
    }

    private void saveAuthState() {
        Log.d(getLogTag(), "Saving auth state...");
        // Reachable only if called before load has picked a store.
        if (_authStatePrefs == null) {
            Log.e(getLogTag(), "Unable to save auth state because the preference store has not been initialized.");
            return;
        }

        var editor = _authStatePrefs.edit();
        if (_authState == null) {
            editor.remove(AuthStatePreferenceKey);
        } else {
            // The serialized state holds the tokens, so the store chosen in load decides whether
            // they are written encrypted.
            editor.putString(AuthStatePreferenceKey, _authState.jsonSerializeString());
        }
        // apply writes asynchronously; _authState in memory is already current, so no caller waits
        // on the disk write.
        editor.apply();
    }

    private void loadAuthState() {
        Log.d(getLogTag(), "Loading auth state...");
        if (_authStatePrefs == null) {
            Log.e(getLogTag(), "Unable to load auth state because the preference store has not been initialized.");
            return;
        }

        String authJson = _authStatePrefs.getString(AuthStatePreferenceKey, null);
        if (authJson == null) {
            _authState = null;
        } else {
            try {
                // Invalid or corrupt JSON is logged and treated as no session instead of failing
                // load.
                _authState = AuthState.jsonDeserialize(authJson);
            } catch (JSONException ex) {
                Log.e(getLogTag(), "Unable to load auth state.", ex);
                _authState = null;
            }
        }
    }
}
