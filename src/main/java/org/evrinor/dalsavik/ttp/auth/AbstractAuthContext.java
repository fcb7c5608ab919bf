package org.evrinor.dalsavik.ttp.auth;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.evrinor.dalsavik.ttp.util.FlexibleToStringStyle;

/**
 * Subclasses fill the fields in their constructors. The roles are never null, and a context counts
 * as secured unless the subclass says otherwise.
 */
public abstract class AbstractAuthContext implements AuthContext {
    protected String user;
    protected Set<String> roles = new LinkedHashSet<>();
    protected String resource;
    protected boolean useResourceRoleMappings;
    protected boolean secured = true;

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public Set<String> getRoles() {
        return roles;
    }

    @Override
    public String getResource() {
        return resource;
    }

    @Override
    public boolean isSecured() {
        return secured;
    }

    @Override
    public boolean isUseResourceRoleMappings() {
        return useResourceRoleMappings;
    }

    /**
     * Subclasses append their own fields to the builder returned here.
     */
    protected ToStringBuilder toStringBuilder() {
        return new ToStringBuilder(this, FlexibleToStringStyle.THS_TO_STRING_STYLE)
                .append("user", user)
                .append("roles", roles)
                .append("resource", resource)
                .append("secured", secured)
                .append("useResourceRoleMappings", useResourceRoleMappings);
    }

    @Override
    public String toString() {
        return toStringBuilder().toString();
    }
}
