/*
 * Applies Keycloak bearer-token checks to SOAP messages through one KeycloakAuth, configured from
 * the SOAP Keycloak property prefix with the second prefix as fallback.
 */
package org.evrinor.dalsavik.ttp.auth;

import java.util.List;

import javax.naming.AuthenticationException;

public class KeycloakTTPAuthSoapInterceptor extends AbstractTTPAuthSoapInterceptor implements TTPNames {
    final private static String TTP_AUTH_SOAP_KEYCLOAK = PropertyPrefix.TTP_AUTH_SOAP.getKey("keycloak");
    final private static String TTP_AUTH_KEYCLOAK = PropertyPrefix.TTP_AUTH.getKey("keycloak");

    final private KeycloakAuth keycloakAuth;

    public KeycloakTTPAuthSoapInterceptor() {
        this.keycloakAuth = new KeycloakAuth(TTP_AUTH_SOAP_KEYCLOAK, TTP_AUTH_KEYCLOAK);
    }

    @Override
    protected boolean shouldHandle(TTPSoapMessage msg) {
        // Enabled per tool: Boolean.getBoolean is true only when <prefix>.<tool>.enabled reads
        // "true", ignoring case, so every tool stays off by default.
        return Boolean.getBoolean(TTP_AUTH_SOAP_KEYCLOAK + "." + msg.getTool() + ".enabled");
    }

    @Override
    protected AuthContext authorizeHeader(TTPSoapMessage msg, List<String> authHeaders) throws AuthenticationException {
        return this.keycloakAuth.authorizeHeader(authHeaders);
    }
}
