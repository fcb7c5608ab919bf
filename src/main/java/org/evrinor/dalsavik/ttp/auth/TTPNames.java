/*
 * Builds property keys by lowercasing the constant's name, turning underscores into dots and
 * appending the suffix.
 */
package org.evrinor.dalsavik.ttp.auth;

public interface TTPNames {
    /**
     * TTP_AUTH_SOAP.getKey("keycloak") gives "ttp.auth.soap.keycloak".
     */
    enum PropertyPrefix {
        TTP_AUTH, TTP_AUTH_SOAP;

        public String getKey(String suffix) {
            return name().toLowerCase().replace('_', '.') + "." + suffix;
        }
    }
}
