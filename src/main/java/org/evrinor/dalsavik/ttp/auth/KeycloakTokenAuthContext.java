/*
 * Builds an auth context for a bearer token. The token is first introspected with Keycloak through
 * the given client, and then its payload is decoded locally for the preferred username and roles.
 * Roles come from resource_access.<resource>.roles when the client configuration uses resource
 * role mappings, otherwise from realm_access.roles. They are added only when introspection reports
 * the token active.
 */
package org.evrinor.dalsavik.ttp.auth;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.keycloak.authorization.client.AuthzClient;
import org.keycloak.authorization.client.Configuration;
import org.keycloak.authorization.client.representation.TokenIntrospectionResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeycloakTokenAuthContext extends AbstractAuthContext {
    final private static Logger LOGGER = LoggerFactory.getLogger(KeycloakTokenAuthContext.class.getName());
    final private TokenIntrospectionResponse response;
    final private JSONObject token;

    public KeycloakTokenAuthContext(String encodedToken, AuthzClient client) {
        Configuration config = client.getConfiguration();
        // Introspection runs first, so a runtime failure here leaves the constructor, and
        // authorizeToken wraps it.
        this.response = client.protection().introspectRequestingPartyToken(encodedToken);
        this.resource = config.getResource();
        JSONObject token = null;
        try {
            token = KeycloakAuth.decodeTokenLeniently(encodedToken);
            // Lenient decoding never returns null, so this branch always runs. A missing username
            // or role path throws JSONException, which skips the remaining steps and leaves roles
            // empty.
            if (token != null) {
                this. user = token.getString("preferred_username");
                final JSONObject accessToken;
                if (config.isUseResourceRoleMappings()) {
                    this.useResourceRoleMappings = true;
                    LOGGER.debug("using resource roles of {} client", resource);
                    accessToken = KeycloakAuth.queryJSONObject(token, "resource_access", resource);
                } else {
                    LOGGER.debug("using realm roles");
                    accessToken = KeycloakAuth.queryJSONObject(token, "realm_access");
                }
                // An inactive token still yields a context with user and resource set, but with no
                // roles.
                if (accessToken != null && response.getActive() && response.isActive()) {
                    final JSONArray array = accessToken.getJSONArray("roles");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            roles.add(array.getString(i));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LOGGER.error(KeycloakAuth.INVALID_BEARER_TOKEN_FORMAT, e.getMessage());
        }
        this.token = token;
    }

    @Override
    protected ToStringBuilder toStringBuilder() {
        ToStringBuilder tsb = super.toStringBuilder();
        if (LOGGER.isTraceEnabled()) {
            try {
                tsb.append("\ntoken", token.toString(2));
            } catch (JSONException e) {}
            String r = ReflectionToStringBuilder.toString(response, ToStringStyle.JSON_STYLE);
            try {
                r = new JSONObject(r).toString(2);
            } catch (JSONException e) {}
            tsb.append("\nresponse", r);
        }
        return tsb;
    }
}
