/*
 * Builds ServletAuthContext three ways: from a real request in an embedded Undertow deployment
 * with BASIC login, from a hand-built OIDC principal, and from objects the builder must refuse.
 * The deployment maps one servlet to a protected /secure path and an open /open path. The servlet
 * writes the built context's toString into the response, so the tests compare that string or the
 * context's getters.
 */
package org.evrinor.dalsavik.ttp.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.wildfly.security.http.oidc.AccessToken;
import org.wildfly.security.http.oidc.OidcClientConfiguration;
import org.wildfly.security.http.oidc.OidcPrincipal;
import org.wildfly.security.http.oidc.RefreshableOidcSecurityContext;

import io.undertow.Undertow;
import io.undertow.security.idm.Account;
import io.undertow.security.idm.Credential;
import io.undertow.security.idm.IdentityManager;
import io.undertow.security.idm.PasswordCredential;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.LoginConfig;
import io.undertow.servlet.api.SecurityConstraint;
import io.undertow.servlet.api.WebResourceCollection;

/**
 * Builds the context in servlet code running in an embedded Undertow deployment with BASIC login.
 */
class ServletAuthContextTest {
    private static Undertow server;
    private static String baseUrl;

    /**
     * Passes the principal, request and servlet context of each call to the builder; on the open
     * path no login takes place, so the principal is null.
     */
    public static class ContextServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().write(ServletAuthContext.builder().withPrincipal(req.getUserPrincipal()).withRequest(req)
                    .withContext(req.getServletContext()).build().toString());
        }
    }

    /**
     * Knows the one user "carol@dept" with the password "carol-pw".
     */
    static class CarolIdentityManager implements IdentityManager {
        /**
         * An account that has already logged in is accepted again unchanged.
         */
        @Override
        public Account verify(Account account) {
            return account;
        }

        /**
         * Returns null, which means a failed login, unless both the id and the password match; the
         * pattern match also turns away any credential that is not a password.
         */
        @Override
        public Account verify(String id, Credential credential) {
            if (!"carol@dept".equals(id) || !(credential instanceof PasswordCredential p) || !"carol-pw".equals(new String(p.getPassword()))) {
                return null;
            }
            return new Account() {
                @Override
                public Principal getPrincipal() {
                    return () -> id;
                }

                @Override
                public Set<String> getRoles() {
                    // The roles keep this insertion order, and the expected toString depends on
                    // it.
                    return new LinkedHashSet<>(List.of("ttp-user", "ttp-admin"));
                }
            };
        }

        /**
         * A credential that comes without an id is never accepted.
         */
        @Override
        public Account verify(Credential credential) {
            return null;
        }
    }

    @BeforeAll
    static void deploy() throws Exception {
        DeploymentInfo deployment = Servlets.deployment().setClassLoader(ServletAuthContextTest.class.getClassLoader())
                .setContextPath("/").setDeploymentName("app.war")
                .setIdentityManager(new CarolIdentityManager()).setLoginConfig(new LoginConfig("BASIC", "ttp"))
                .addServlet(Servlets.servlet("context", ContextServlet.class).addMappings("/secure/*", "/open/*"))
                .addSecurityRoles("ttp-user", "ttp-admin")
                .addSecurityConstraint(new SecurityConstraint().addRoleAllowed("ttp-user")
                        .addWebResourceCollection(new WebResourceCollection().addUrlPattern("/secure/*")));
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(deployment);
        manager.deploy();
        // Listening on port 0 lets the OS choose the port, which is then read back from the
        // listener to build the base URL.
        server = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(manager.start()).build();
        server.start();
        baseUrl = "http://127.0.0.1:" + ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Sends a Basic header only when a user is given, and fails on any status other than 200, so a
     * failed login shows up here instead of in the compared string.
     */
    private static String get(String path, String user, String password) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void authenticatedCallGivesUserRolesAndResourceFromTheUserName() throws Exception {
        // The resource is the part of the user name after the '@': carol@dept gives dept.
        assertEquals("ServletAuthContext[user=carol@dept, roles=[ttp-user, ttp-admin], resource=dept, secured=true, useResourceRoleMappings=false]",
                get("/secure/x", "carol@dept", "carol-pw"));
    }

    @Test
    void callWithoutSecurityConstraintIsNotSecured() throws Exception {
        // No constraint applies, so no login happens: the user is null, the roles are empty and
        // secured is false.
        assertEquals("ServletAuthContext[user=<null>, roles=[], resource=<null>, secured=false, useResourceRoleMappings=false]",
                get("/open/x", null, null));
    }

    @Test
    void oidcPrincipalGivesRealmOrResourceRolesByTheClientConfiguration() throws Exception {
        // The token carries realm roles and roles for the ttp-web client, and the configuration's
        // mapping flag decides which of the two sets becomes the roles.
        String claims = "{\"preferred_username\": \"dave\", \"realm_access\": {\"roles\": [\"ttp-user\"]},"
                + " \"resource_access\": {\"ttp-web\": {\"roles\": [\"web-caller\"]}}}";
        AccessToken token = new AccessToken(JwtClaims.parse(claims));
        OidcClientConfiguration configuration = new OidcClientConfiguration();
        configuration.setResource("ttp-web");
        // The user comes from preferred_username ("dave"), not from the principal's name
        // "dave-id".
        OidcPrincipal<RefreshableOidcSecurityContext> principal = new OidcPrincipal<>("dave-id",
                new RefreshableOidcSecurityContext(configuration, null, null, token, null, null, null));

        ServletAuthContext context = ServletAuthContext.builder().withPrincipal(principal).build();
        assertEquals("dave", context.getUser());
        assertEquals(Set.of("ttp-user"), context.getRoles());
        assertEquals("ttp-web", context.getResource());
        assertTrue(context.isSecured());

        // The same configuration object is changed and a fresh context is built, which then takes
        // the ttp-web client roles.
        configuration.setUseResourceRoleMappings(true);
        context = ServletAuthContext.builder().withPrincipal(principal).build();
        assertTrue(context.isUseResourceRoleMappings());
        assertEquals(Set.of("web-caller"), context.getRoles());
    }

    @Test
    void builderRejectsWhatIsNotAPrincipalOrNotUndertows() {
        // A String is not a Principal, and the proxies implement the servlet interfaces without
        // being Undertow's classes, so each of them is refused; afterwards the builder is still
        // usable and, with nothing set, builds an unsecured context.
        ServletAuthContext.Builder builder = ServletAuthContext.builder();
        assertThrows(IllegalArgumentException.class, () -> builder.withPrincipal("carol@dept"));
        assertThrows(IllegalArgumentException.class, () -> builder.withRequest(proxy(HttpServletRequest.class)));
        assertThrows(IllegalArgumentException.class, () -> builder.withContext(proxy(ServletContext.class)));
        assertFalse(builder.build().isSecured());
    }

    /**
     * Implements the interface with every method returning null, so the object is an instance of
     * the interface without belonging to any container's class.
     */
    private static Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null);
    }
}
