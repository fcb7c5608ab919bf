/*
 * Publishes the example echo service for census and ledger on a free local port, with the Keycloak
 * settings and only census enabled through system properties, then calls it over plain HTTP with
 * raw SOAP envelopes. The assertions read the echoed AuthContext or the fault body to check
 * authorization, client faults, and that no context carries over between requests on reused worker
 * threads.
 */
package org.evrinor.dalsavik.ttp.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.apache.cxf.endpoint.Server;
import org.evrinor.dalsavik.ttp.example.SoapExample;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the interceptor in Apache CXF, through the README's example service.
 */
class KeycloakTTPAuthSoapInterceptorTest {
    private static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + "<e:echo xmlns:e=\"urn:ttp:example\"><text>hello</text></e:echo></soap:Body></soap:Envelope>";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static String baseUrl;
    private static List<Server> servers;

    @BeforeAll
    static void publish() throws Exception {
        System.setProperty("ttp.auth.keycloak.baseUrl", TestKeycloak.BASE_URL);
        System.setProperty("ttp.auth.keycloak.realm", TestKeycloak.REALM);
        System.setProperty("ttp.auth.keycloak.clientId", TestKeycloak.CLIENT_ID);
        System.setProperty("ttp.auth.keycloak.secret", TestKeycloak.SECRET);
        // Only census is enabled, so ledger calls pass without any Authorization header and reach
        // the service with no context.
        System.setProperty("ttp.auth.soap.keycloak.census.enabled", "true");
        // Opening a socket on port 0 lets the OS pick a free port; the socket is closed once the
        // number is read so that CXF can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            baseUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        servers = SoapExample.publish(baseUrl);
    }

    @AfterAll
    static void stop() {
        servers.forEach(Server::destroy);
        TestKeycloak.clearSettings();
    }

    /**
     * A null authorization sends no Authorization header at all, rather than an empty one.
     */
    private static HttpResponse<String> call(String tool, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + "/" + tool + "/echo"))
                .header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString(ENVELOPE));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void enabledToolAuthorizesTheBearerToken() throws Exception {
        HttpResponse<String> response = call("census", "Bearer " + TestKeycloak.token("alice", "alice-pw"));
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("hello / KeycloakTokenAuthContext[user=alice, roles=[ttp-user]"), response.body());
    }

    @Test
    void enabledToolRejectsMissingOrMalformedTokensWithClientFaults() throws Exception {
        HttpResponse<String> response = call("census", null);
        // A SOAP 1.1 fault comes back with HTTP status 500, and the Client faultcode matches the
        // sender fault code that the interceptor raises.
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains(":Client</faultcode>"), response.body());
        assertTrue(response.body().contains(KeycloakAuth.ERR_NO_OAUTH_TOKEN), response.body());
        response = call("census", "Bearer abc");
        assertTrue(response.body().contains(KeycloakAuth.ERR_MISSING_DOT_IN_BEARER_TOKEN), response.body());
    }

    @Test
    void toolThatIsNotEnabledNamesNoUserEvenAfterAnAuthorizedCall() throws Exception {
        String token = TestKeycloak.token("bob", "bob-pw");
        // Alternating twenty times makes it likely that a ledger call lands on a worker thread
        // that has just served bob. The expected null context shows that the interceptor clears
        // the earlier context even when it skips authorization.
        for (int i = 0; i < 20; i++) {
            assertTrue(call("census", "Bearer " + token).body().contains("user=bob"));
            HttpResponse<String> response = call("ledger", null);
            assertEquals(200, response.statusCode(), response.body());
            assertTrue(response.body().contains("hello / null"), response.body());
        }
    }
}
