package org.evrinor.dalsavik.ttp.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONObject;

/**
 * The Keycloak that keycloak/keycloak.sh starts, with the realm of keycloak/ttp-realm.json.
 */
final class TestKeycloak {
    static final String BASE_URL = "http://127.0.0.1:8180";
    static final String REALM = "ttp";
    static final String CLIENT_ID = "ttp-soap";
    static final String SECRET = "ttp-soap-secret";

    private TestKeycloak() {
    }

    /**
     * Drops the "ttp." system properties that a test set, so the next test starts without them.
     */
    static void clearSettings() {
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("ttp.")).forEach(System::clearProperty);
    }

    /**
     * An access token for the user, from the password grant.
     */
    static String token(String user, String password) throws Exception {
        String form = "grant_type=password&client_id=" + CLIENT_ID + "&client_secret=" + SECRET
                + "&username=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(BASE_URL + "/realms/" + REALM + "/protocol/openid-connect/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return new JSONObject(body).getString("access_token");
    }
}
