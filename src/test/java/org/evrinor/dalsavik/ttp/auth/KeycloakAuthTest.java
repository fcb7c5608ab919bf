/*
 * Checks KeycloakAuth against the server that TestKeycloak describes. The tests cover reading
 * settings from system properties under two prefixes, rejecting malformed Authorization headers,
 * reporting the server's answer and a refused connection, and building the JSON configuration.
 * After each test no "ttp." property and no published AuthContext is left behind, so the tests do
 * not depend on their order.
 */
package org.evrinor.dalsavik.ttp.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;

import org.evrinor.dalsavik.ttp.context.ThreadLocalContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KeycloakAuthTest {
    private static final String PRIMARY = "ttp.auth.soap.keycloak";
    private static final String SECONDARY = "ttp.auth.keycloak";

    /**
     * System properties are shared by the whole JVM and the context by the thread, so both are
     * cleared after every test or they would reach the next one.
     */
    @AfterEach
    void clearProperties() {
        TestKeycloak.clearSettings();
        ThreadLocalContext.DEFAULT_INSTANCE.remove(AuthContext.class);
    }

    @Test
    void authorizesBearerHeaderFromPropertiesUnderBothPrefixes() throws Exception {
        // The primary prefix points baseUrl at the test server and the secondary one points it at
        // an unreachable port. A successful call therefore shows that the primary value wins where
        // both prefixes give one, while realm, client id and secret come only from the secondary
        // prefix.
        System.setProperty(PRIMARY + ".baseUrl", TestKeycloak.BASE_URL);
        System.setProperty(SECONDARY + ".baseUrl", "http://127.0.0.1:1");
        System.setProperty(SECONDARY + ".realm", TestKeycloak.REALM);
        System.setProperty(SECONDARY + ".clientId", TestKeycloak.CLIENT_ID);
        System.setProperty(SECONDARY + ".secret", TestKeycloak.SECRET);
        KeycloakAuth auth = new KeycloakAuth(PRIMARY, SECONDARY);
        String header = "Bearer " + TestKeycloak.token("alice", "alice-pw");

        // The Basic value comes first in the list, so the expected user shows that the Bearer
        // value is picked out from among several headers.
        KeycloakTokenAuthContext context = auth.authorizeHeader(List.of("Basic YWxpY2U6eA==", header));
        assertEquals("alice", context.getUser());
        assertEquals(Set.of("ttp-user"), context.getRoles());
        assertEquals(TestKeycloak.CLIENT_ID, context.getResource());
        // authorizeHeader also publishes the context on the current thread, and it is the same
        // object the SOAP service later reads.
        assertSame(context, ThreadLocalContext.DEFAULT_INSTANCE.get(AuthContext.class));

        // The setting is changed on the same instance, and reconfigure is set so that the next
        // call picks it up; the expected roles then switch from ttp-user to soap-caller.
        System.setProperty(SECONDARY + ".useResourceRoleMappings", "true");
        System.setProperty(SECONDARY + ".reconfigure", "true");
        context = auth.authorizeHeader(List.of(header));
        assertTrue(context.isUseResourceRoleMappings());
        assertEquals(Set.of("soap-caller"), context.getRoles());
    }

    @Test
    void rejectsMalformedHeadersBeforeAskingKeycloak() {
        // Port 1 refuses connections, as the refused-connection test shows, so any rejection here
        // that reached the network would carry that error instead of the expected reason.
        KeycloakAuth auth = new KeycloakAuth("http://127.0.0.1:1", TestKeycloak.REALM, TestKeycloak.CLIENT_ID, TestKeycloak.SECRET);
        // A null list and a list without a Bearer value both count as no token; the cast selects
        // the List overload over the String one.
        assertRejected(KeycloakAuth.ERR_NO_OAUTH_TOKEN, () -> auth.authorizeHeader((List<String>) null));
        assertRejected(KeycloakAuth.ERR_NO_OAUTH_TOKEN, () -> auth.authorizeHeader(List.of("Basic YWxpY2U6eA==")));
        // A single header is checked in steps: the Bearer prefix, then a dot between the token
        // parts, then a payload that must parse. Each case fails at the first step it breaks.
        assertRejected(KeycloakAuth.ERR_MISSING_BEARER_PREFIX, () -> auth.authorizeHeader("Basic YWxpY2U6eA=="));
        assertRejected(KeycloakAuth.ERR_MISSING_DOT_IN_BEARER_TOKEN, () -> auth.authorizeHeader("Bearer abc"));
        assertRejected(KeycloakAuth.ERR_CANNOT_PARSE_BEARER_TOKEN, () -> auth.authorizeHeader("Bearer abc.bm90IGpzb24.sig"));
    }

    @Test
    void wrongSecretGivesTheServersAnswer() throws Exception {
        // Only the secret is wrong, so the token passes every local check and the request reaches
        // the server, whose JSON reply with invalid_client must appear in the message.
        KeycloakAuth auth = new KeycloakAuth(TestKeycloak.BASE_URL, TestKeycloak.REALM, TestKeycloak.CLIENT_ID, "wrong-secret");
        String token = TestKeycloak.token("bob", "bob-pw");
        AuthenticationException e = assertThrows(AuthenticationException.class, () -> auth.authorizeToken(token));
        assertTrue(e.getMessage().contains("Response from server: {"), e.getMessage());
        assertTrue(e.getMessage().contains("invalid_client"), e.getMessage());
    }

    @Test
    void closedPortGivesConnectionRefused() {
        KeycloakAuth auth = new KeycloakAuth("http://127.0.0.1:1", TestKeycloak.REALM, TestKeycloak.CLIENT_ID, TestKeycloak.SECRET);
        // The payload {"preferred_username":"~carol"} is base64url with a '-', as JWT payloads are.
        String token = "e30.eyJwcmVmZXJyZWRfdXNlcm5hbWUiOiJ-Y2Fyb2wifQ.sig";
        // The token parses, so the failure can only come from connecting to the closed port.
        AuthenticationException e = assertThrows(AuthenticationException.class, () -> auth.authorizeToken(token));
        assertTrue(e.getMessage().startsWith(KeycloakAuth.ERR_KEYCLOAK_CONNECTION_REFUSED), e.getMessage());
    }

    @Test
    void jsonConfigDefaultsForNullSslModeAndPortZero() {
        // A null SSL mode falls back to "none" and port 0 to 8443, and the last argument becomes
        // use-resource-role-mappings.
        String config = KeycloakAuth.Config.createJsonConfig("http://kc", "r", "c", "s", null, 0, true);
        assertTrue(config.contains("\"ssl-required\": \"none\""), config);
        assertTrue(config.contains("\"confidential-port\": 8443"), config);
        assertTrue(config.contains("\"use-resource-role-mappings\": true"), config);
    }

    private static void assertRejected(String reason, org.junit.jupiter.api.function.Executable call) {
        AuthenticationException e = assertThrows(AuthenticationException.class, call);
        // Each message must start with UNAUTHORISED, a space and an opening parenthesis, followed
        // by the reason.
        assertTrue(e.getMessage().startsWith(KeycloakAuth.UNAUTHORISED + " (" + reason), e.getMessage());
    }
}
