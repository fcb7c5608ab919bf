package org.evrinor.dalsavik.ttp.auth;

import java.util.Set;

/**
 * Who called, with which roles, for which resource.
 */
public interface AuthContext {
    String getUser();

    Set<String> getRoles();

    String getResource();

    boolean isSecured();

    boolean isUseResourceRoleMappings();
}
