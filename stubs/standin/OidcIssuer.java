// Stand-in for the app's OpenID Connect issuer (a sign-in service that cannot be reached here): an
// HTTPS server on 127.0.0.1, on a port picked at start, with the JVM's default SSL context (the
// javax.net.ssl.keyStore that the build makes). It publishes its discovery document, signs every
// user in at once at its authorization endpoint, exchanges the codes it issued for tokens, issues
// new access tokens for the refresh tokens it issued, and ends sessions. It issues no ID token.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class OidcIssuer implements AutoCloseable {
    /** Lifetime in seconds of the access tokens issued from now on. */
    public volatile int expiresIn = 3600;

    private final HttpsServer server;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public OidcIssuer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/.well-known/openid-configuration", this::discovery);
        // Signs the user in with no login page or consent and redirects to whatever redirect_uri
        // the request names; OAuth 2.0 has a provider match it against the client's registered
        // redirect URIs.
        server.createContext("/authorize", exchange -> redirect(exchange, "redirect_uri", "code", newToken(codes)));
        server.createContext("/token", this::token);
        // Ignores id_token_hint and redirects to any post_logout_redirect_uri; OpenID Connect
        // requires that URI to be registered for the client.
        server.createContext("/logout", exchange -> redirect(exchange, "post_logout_redirect_uri", null, null));
        server.start();
    }

    public String getIssuer() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private void discovery(HttpExchange exchange) throws IOException {
        String issuer = getIssuer();
        send(exchange, 200, "{\"issuer\":\"" + issuer + "\","
                + "\"authorization_endpoint\":\"" + issuer + "/authorize\","
                + "\"token_endpoint\":\"" + issuer + "/token\","
                + "\"end_session_endpoint\":\"" + issuer + "/logout\","
                + "\"jwks_uri\":\"" + issuer + "/jwks\","
                + "\"response_types_supported\":[\"code\"],"
                + "\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
    }

    /** Sends the browser back to the client's redirect URI with the request's state. */
    private void redirect(HttpExchange exchange, String redirectParameter, String name, String value) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        StringBuilder location = new StringBuilder(query.get(redirectParameter)).append("?state=").append(encode(query.get("state")));
        if (name != null) {
            location.append('&').append(name).append('=').append(encode(value));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = form.get("grant_type");
        String refreshToken;
        // Checks neither client_id, redirect_uri nor a PKCE code_verifier, which an OAuth 2.0
        // token endpoint verifies against the authorization request.
        if ("authorization_code".equals(grantType) && codes.remove(form.get("code"))) {
            refreshToken = newToken(refreshTokens);
        } else if ("refresh_token".equals(grantType) && refreshTokens.contains(form.get("refresh_token"))) {
            refreshToken = form.get("refresh_token");
        } else {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        send(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":" + expiresIn + ",\"refresh_token\":\"" + refreshToken + "\"}");
    }

    private static String newToken(Set<String> issued) {
        String token = UUID.randomUUID().toString();
        issued.add(token);
        return token;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
