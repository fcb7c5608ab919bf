/*
 * Collects the user, roles, resource and a secured flag for a servlet request from whichever
 * source it finds: an OIDC principal from WildFly Elytron, or else the security context of
 * Undertow's exchange. A missing principal is taken from the request. Afterwards the user falls
 * back to the principal's name, and the resource falls back to the part after '@' in the user
 * name. The builder takes untyped objects and rejects those of the wrong type.
 */
package org.evrinor.dalsavik.ttp.auth;

import io.undertow.security.api.SecurityContext;
import io.undertow.security.idm.Account;
import io.undertow.server.HttpServerExchange;
import io.undertow.servlet.spec.HttpServletRequestImpl;
import io.undertow.servlet.spec.ServletContextImpl;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Set;

import org.wildfly.security.http.oidc.AccessToken;
import org.wildfly.security.http.oidc.OidcClientConfiguration;
import org.wildfly.security.http.oidc.OidcPrincipal;
import org.wildfly.security.http.oidc.OidcSecurityContext;
import org.wildfly.security.http.oidc.RealmAccessClaim;
import org.wildfly.security.http.oidc.RefreshableOidcSecurityContext;

public class ServletAuthContext extends AbstractAuthContext {
    public ServletAuthContext(Principal principal, ServletRequest request, ServletContext context) {
        if (principal == null && request instanceof HttpServletRequest httpServletRequest) {
            principal = httpServletRequest.getUserPrincipal();
        }
        // At first, secured means only that a principal exists; the Undertow branch can only raise
        // it to true.
        this.secured = principal != null;
        if (context == null && request != null) {
            context = request.getServletContext();
        }
        // The mapping mode and resource name come only from a refreshable context that has a
        // client configuration; otherwise both stay unchanged here.
        if (principal instanceof OidcPrincipal<?> op) {
            OidcSecurityContext sc = op.getOidcSecurityContext();
            if (sc instanceof RefreshableOidcSecurityContext rsc) {
                OidcClientConfiguration cc = rsc.getOidcClientConfiguration();
                if (cc != null) {
                    this.useResourceRoleMappings = cc.isUseResourceRoleMappings();
                    this.resource = cc.getResourceName();
                }
            }
            AccessToken token = (sc != null) ? sc.getToken() : null;
            if (token != null) {
                this.user = token.getPreferredUsername();
                // Resource roles need both the mapping flag and a resource name. A missing claim
                // adds no roles rather than failing.
                if (this.useResourceRoleMappings && this.resource != null) {
                    RealmAccessClaim resourceAccessClaim = token.getResourceAccessClaim(this.resource);
                    this.roles.addAll((resourceAccessClaim != null) ? resourceAccessClaim.getRoles() : Set.of());
                } else {
                    RealmAccessClaim realmAccessClaim = token.getRealmAccessClaim();
                    this.roles.addAll((realmAccessClaim != null) ? realmAccessClaim.getRoles() : Set.of());
                }
            }
        } else if (request instanceof HttpServletRequestImpl undertowRequest) {
            HttpServerExchange exchange = undertowRequest.getExchange();
            SecurityContext sc = (exchange != null) ? exchange.getSecurityContext() : null;
            Account authenticatedAccount = null;
            if (sc != null) {
                if (sc.isAuthenticationRequired()) {
                    this.secured = true;
                }
                authenticatedAccount = sc.getAuthenticatedAccount();
            }
            if (authenticatedAccount != null) {
                this.secured = true;
                Set<String> rls = authenticatedAccount.getRoles();
                this.roles.addAll((rls != null) ? rls : Set.of());
                Principal p = authenticatedAccount.getPrincipal();
                this.user = (p != null) ? p.getName() : null;
            }
        }
        if (user == null && principal != null) {
            user = principal.getName();
        }
        // Derives the resource from a user such as "svc@orders", giving "orders". A leading or
        // trailing '@' is excluded, and with several '@' only the second piece is used.
        if (resource == null && user != null && user.contains("@") && (!user.endsWith("@")) && (!user.startsWith("@"))) {
            resource = user.split("@")[1];
        }
    }


    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        Principal principal;
        ServletRequest request;
        ServletContext context;

        private Builder() {
        }

        /**
         * Null leaves the current value; any object that is not a Principal throws
         * IllegalArgumentException.
         */
        public Builder withPrincipal(Object principal) {
            if (principal instanceof Principal p) {
                this.principal = p;
            } else if (principal != null) {
                throw new IllegalArgumentException("The given principal is not a " + Principal.class.getName() + " but a " + principal.getClass());
            }
            return this;
        }

        /**
         * Accepts only Undertow's HttpServletRequestImpl, not any ServletRequest, so the Undertow
         * branch of the constructor can reach the exchange.
         */
        public Builder withRequest(Object request) {
            if (request instanceof HttpServletRequestImpl r) {
                this.request = r;
            } else if (request != null) {
                throw new IllegalArgumentException("The given request is not a " +HttpServletRequestImpl.class.getName() + " but a " + request.getClass());
            }
            return this;
        }

        /**
         * Likewise accepts only Undertow's ServletContextImpl.
         */
        public Builder withContext(Object context) {
            if (context instanceof ServletContextImpl c) {
                this.context = c;
            } else if (context != null) {
                throw new IllegalArgumentException("The given context is not a " +ServletContextImpl.class.getName() + " but a " + context.getClass());
            }
            return this;
        }

        /**
         * Any part may be absent; the constructor fills in the principal and context from the
         * request where it can.
         */
        public ServletAuthContext build() {
            return new ServletAuthContext(this.principal, this.request, this.context);
        }
    }
}
