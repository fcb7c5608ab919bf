/*
 * Connects to a Keycloak server through an AuthzClient and turns bearer tokens from Authorization
 * headers into KeycloakTokenAuthContext objects. Settings come from constructor arguments or from
 * system properties, with a secondary property prefix as fallback. Every setter drops the cached
 * client when its value changes, so the next getClient call builds a fresh one from the JSON that
 * Config produces. A header passes from authorizeHeader(List) to authorizeHeader(String) to
 * authorizeToken, which checks the format, decodes the payload, introspects the token and stores
 * the result in the thread-local context; runtime failures come back as AuthenticationException.
 */
package org.evrinor.dalsavik.ttp.auth;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.naming.AuthenticationException;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.evrinor.dalsavik.ttp.context.ThreadLocalContext;
import org.keycloak.authorization.client.AuthzClient;
import org.keycloak.authorization.client.util.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeycloakAuth {
	/**
	 * Each constant pairs a key of the Keycloak client JSON with an optional default. Its Java
	 * name is reused as the "#name" placeholder in the skeleton and as the system property suffix
	 * read by configure(String, String).
	 */
	public enum Config {
		baseUrl("auth-server-url"),
		realm("realm"),
		clientId("resource"),
		secret("secret"),
		sslRequired("ssl-required", SSLRequired.none.name()),
		confidentialPort("confidential-port", Integer.toString(8443)),
		useResourceRoleMappings("use-resource-role-mappings", Boolean.toString(false));
		public final String jsonName;
		public final String defaultValue;

		public enum SSLRequired {
			none, external, all
		}

		Config(String jsonName) {
			this(jsonName, null);
		}

		Config(String jsonName, String defaultValue) {
			this.jsonName = jsonName;
			this.defaultValue = defaultValue;
		}

		final private static String JSON_CONFIG_SKELETON;
		static {
			// Built once with one "#name" placeholder per setting. String settings sit inside
			// quotes, while confidentialPort and useResourceRoleMappings do not, so they come out
			// as a JSON number and a JSON boolean; the secret is nested under "credentials".
			JSON_CONFIG_SKELETON = "{\n" +
					"  \""+baseUrl.jsonName+"\": \"#"+baseUrl.name()+"\",\n"+
					"  \""+realm.jsonName+"\": \"#"+realm.name()+"\",\n"+
					"  \""+clientId.jsonName+"\": \"#"+clientId.name()+"\",\n"+
					"  \"credentials\": {\n"+
					"    \""+secret.jsonName+"\": \"#"+secret.name()+"\"\n"+
					"  },\n"+
					"  \""+useResourceRoleMappings.jsonName+"\": #"+useResourceRoleMappings.name()+",\n"+
					"  \""+confidentialPort.jsonName+"\": #"+confidentialPort.name()+",\n"+
					"  \""+sslRequired.jsonName+"\": \"#"+sslRequired.name()+"\"\n"+
					"}";
		}

		public static String getJsonConfigSkeleton() {
			return JSON_CONFIG_SKELETON;
		}

		/**
		 * Fills each placeholder by plain text replacement, so values are inserted verbatim
		 * without JSON escaping, and a null baseUrl, realm, clientId or secret makes
		 * String.replace throw NullPointerException. Only the SSL mode and the port have defaults:
		 * a null mode becomes none, and a port of zero or less becomes 8443, so the -1 passed by
		 * the four-argument configure yields 8443.
		 */
		public static String createJsonConfig(String baseUrl, String realm, String clientId, String secret, SSLRequired sslRequired, int confidentialPort, boolean useResourceRoleMappings) {
			sslRequired = sslRequired != null ? sslRequired : SSLRequired.valueOf(Config.sslRequired.defaultValue);
			confidentialPort = confidentialPort > 0 ? confidentialPort : Integer.parseInt(Config.confidentialPort.defaultValue);
			String config = Config.getJsonConfigSkeleton();
			config = config.replace("#" + Config.baseUrl.name(), baseUrl);
			config = config.replace("#" + Config.realm.name(), realm);
			config = config.replace("#" + Config.clientId.name(), clientId);
			config = config.replace("#" + Config.secret.name(), secret);
			config = config.replace("#" + Config.sslRequired.name(), sslRequired.name());
			config = config.replace("#" + Config.confidentialPort.name(), Integer.toString(confidentialPort));
			config = config.replace("#" + Config.useResourceRoleMappings.name(), Boolean.toString(useResourceRoleMappings));
			return config;
		}
	}

	final private static Logger LOGGER = LoggerFactory.getLogger(KeycloakAuth.class.getName());
	/**
	 * Uses the URL-safe alphabet of JWT segments; padding is accepted but not required.
	 */
	final private static Base64.Decoder DECODER = Base64.getUrlDecoder();

	public static final String BEARER = "Bearer";

	public static final String UNAUTHORISED = "Unauthorised Access to Protected Resource";
	public static final String ERR_NO_OAUTH_TOKEN = "No OAuth Token supplied in Authorization Header";
	public static final String ERR_MISSING_BEARER_PREFIX = "Invalid OAuth Header: Missing Bearer Prefix";
	public static final String ERR_MISSING_DOT_IN_BEARER_TOKEN = "Invalid OAuth Header: Missing Dot in Bearer Token";
	public static final String ERR_CANNOT_PARSE_BEARER_TOKEN = "Invalid OAuth Header: Cannot parse Bearer token";
	public static final String ERR_KEYCLOAK_CONNECTION_REFUSED = "Keycloak connection refused. Check the availability of the Keycloak server and your Keycloak client configuration.";

	static final String INVALID_BEARER_TOKEN_FORMAT = "Invalid Bearer token format ({})";

	private String baseUrl;
	private String realm;
	private String clientId;
	private String secret;
	private Config.SSLRequired sslRequired;
	private int confidentialPort;
	private boolean useResourceRoleMappings;

	/**
	 * Set only by the property-based constructors; while both are null, getClient never rereads
	 * system properties.
	 */
	private String primaryPropertyPrefix;
	private String secondaryPropertyPrefix;
	/**
	 * Cached client; null means getClient must build one from the current settings.
	 */
	private AuthzClient client;

	/**
	 * Prefers the primary prefix and falls back to the secondary only when the primary property is
	 * unset. For prefixes "a" and "b" and suffix "realm", "a.realm" is returned if it is set, else
	 * "b.realm". Each setting is resolved separately, so the two prefixes can be mixed.
	 */
	private static String getPropertyKey(String primaryPropertyPrefix, String secondaryPropertyPrefix, String propertySuffix) {
		String key = primaryPropertyPrefix + "." + propertySuffix;
		if (secondaryPropertyPrefix != null && System.getProperty(key, null) == null) {
			key = secondaryPropertyPrefix + "." + propertySuffix;
		}
		return key;
	}

	public KeycloakAuth(String baseUrl, String realm, String clientId, String secret) {
		configure(baseUrl, realm, clientId, secret);
	}

	public KeycloakAuth(String baseUrl, String realm, String clientId, String secret, Config.SSLRequired sslRequired, int confidentialPort, boolean useResourceRoleMappings) {
		configure(baseUrl, realm, clientId, secret, sslRequired, confidentialPort, useResourceRoleMappings);
	}

	public KeycloakAuth(String propertyPrefix) {
		this(propertyPrefix, null);
	}

	public KeycloakAuth(String primaryPropertyPrefix, String secondaryPropertyPrefix) {
		configure(primaryPropertyPrefix, secondaryPropertyPrefix);
		this.primaryPropertyPrefix = primaryPropertyPrefix;
		this.secondaryPropertyPrefix = secondaryPropertyPrefix;
	}

	public boolean configure(String baseUrl, String realm, String clientId, String secret) {
		return configure(baseUrl, realm, clientId, secret, null, -1, Boolean.parseBoolean(Config.useResourceRoleMappings.defaultValue));
	}

	/**
	 * Applies every setting through its setter, and each setter drops the cached client on a
	 * change. The result is true only when no client was cached at the start of the call, whatever
	 * changed.
	 */
	public boolean configure(String baseUrl, String realm, String clientId, String secret, Config.SSLRequired sslRequired, int confidentialPort, boolean useResourceRoleMappings) {
		boolean clientExists = this.client != null;
		setBaseUrl(baseUrl);
		setRealm(realm);
		setClientId(clientId);
		setSecret(secret);
		setSslRequired(sslRequired);
		setConfidentialPort(confidentialPort);
		setUseResourceRoleMappings(useResourceRoleMappings);
		return !clientExists;
	}

	public boolean configure(String propertyPrefix) {
		return configure(propertyPrefix, null);
	}

	/**
	 * Missing string settings become null. sslRequired must be an exact enum name for valueOf and
	 * confidentialPort a decimal integer; otherwise IllegalArgumentException or
	 * NumberFormatException is thrown unwrapped.
	 */
	public boolean configure(String primaryPropertyPrefix, String secondaryPropertyPrefix) {
		return configure(
			System.getProperty(getPropertyKey(primaryPropertyPrefix, secondaryPropertyPrefix, Config.baseUrl.name()), null),
			System.getProperty(getPropertyKey(primaryPropertyPrefix, secondaryPropertyPrefix, Config.realm.name()), null),
			System.getProperty(getPropertyKey(primaryPropertyPrefix, secondaryPropertyPrefix, Config.clientId.name()), null),
			System.getProperty(getPropertyKey(primaryPropertyPrefix, secondaryPropertyPrefix, Config.secret.name()), null),
			Config.SSLRequired.valueOf(System.getProperty(getPropertyKey(primaryPropertyPrefix, secondaryPropertyPrefix, Config.sslRequired.name()), Config.sslRequired.defaultValue)),
			Integer.parseInt(System.getProperty(getPropertyKey(primaryPropertyPrefix, secondaryPropertyPrefix, Config.confidentialPort.name()), Config.confidentialPort.defaultValue)),
			Boolean.parseBoolean(System.getProperty(getPropertyKey(primaryPropertyPrefix, secondaryPropertyPrefix, Config.useResourceRoleMappings.name()), Config.useResourceRoleMappings.defaultValue)));
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Like every setter here, clears the cached client only on a real change, so passing the
	 * current value keeps the existing client.
	 */
	public void setBaseUrl(String baseUrl) {
		if (!StringUtils.equals(this.baseUrl, baseUrl)) {
			this.baseUrl = baseUrl;
			client = null;
		}
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		if (!StringUtils.equals(this.realm, realm)) {
			this.realm = realm;
			client = null;
		}
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		if (!StringUtils.equals(this.clientId, clientId)) {
			this.clientId = clientId;
			client = null;
		}
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		if (!StringUtils.equals(this.secret, secret)) {
			this.secret = secret;
			client = null;
		}
	}

	public Config.SSLRequired getSslRequired() {
		return sslRequired;
	}

	public void setSslRequired(Config.SSLRequired sslRequired) {
		if (this.sslRequired != sslRequired) {
			this.sslRequired = sslRequired;
			client = null;
		}
	}

	public int getConfidentialPort() {
		return confidentialPort;
	}

	public void setConfidentialPort(int confidentialPort) {
		if (this.confidentialPort != confidentialPort) {
			this.confidentialPort = confidentialPort;
			client = null;
		}
	}

	public boolean isUseResourceRoleMappings() {
		return useResourceRoleMappings;
	}

	public void setUseResourceRoleMappings(boolean useResourceRoleMappings) {
		if (this.useResourceRoleMappings != useResourceRoleMappings) {
			this.useResourceRoleMappings = useResourceRoleMappings;
			client = null;
		}
	}

	/**
	 * Builds the client if needed and fetches the server configuration, which contacts Keycloak.
	 * Only failures while building the client are turned into AuthenticationException here.
	 */
	public void checkClient() throws AuthenticationException {
		getClient().getServerConfiguration();
	}

	/**
	 * Rereads settings when <prefix>.reconfigure is "true" (Boolean.getBoolean ignores case),
	 * checking the primary prefix first and the secondary only if the primary key is unset.
	 * Exceptions from rereading are not wrapped, because that call sits outside the try.
	 */
	public AuthzClient getClient() throws AuthenticationException {
		String primaryReconfigureKey = primaryPropertyPrefix + ".reconfigure";
		String secondaryReconfigureKey = secondaryPropertyPrefix + ".reconfigure";
		boolean reconfigure = false;
		if (primaryPropertyPrefix != null && System.getProperty(primaryReconfigureKey, null) != null) {
			reconfigure = Boolean.getBoolean(primaryReconfigureKey);
		} else if (secondaryPropertyPrefix != null && System.getProperty(secondaryReconfigureKey, null) != null) {
			reconfigure = Boolean.getBoolean(secondaryReconfigureKey);
		}
		if (reconfigure && configure(primaryPropertyPrefix, secondaryPropertyPrefix)) {
			LOGGER.debug("reconfigured keycloak client from system properties");
		}
		// Copied to a local so that the null check and the return use the same reference.
		AuthzClient c = this.client;
		if (c == null) {
			try {
				c = createClient();
				this.client = c;
			} catch (RuntimeException e) {
				throw wrapRuntimeException(e);
			}
		}
		return c;
	}

	/**
	 * For the debug log, the secret is cut to its first and last four characters when it is longer
	 * than eleven. The JSON reaches AuthzClient.create as bytes in the platform default charset.
	 */
	private AuthzClient createClient() {
		String config = Config.createJsonConfig(getBaseUrl(), getRealm(), getClientId(), getSecret(), getSslRequired(), getConfidentialPort(), isUseResourceRoleMappings());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("create client: {}", config.replace(getSecret(), StringUtils.abbreviateMiddle(getSecret(), "...", 11)));
		}
		return AuthzClient.create(new ByteArrayInputStream(config.getBytes()));
	}

	/**
	 * Takes the first header beginning with "Bearer", matched case-sensitively here. With no match
	 * or a null list, the empty string makes the String overload reject the header as missing.
	 */
	public KeycloakTokenAuthContext authorizeHeader(List<String> headers) throws AuthenticationException {
		if (headers == null) {
			headers = Collections.emptyList();
		}
		return authorizeHeader(headers.stream().filter(h -> h.startsWith(KeycloakAuth.BEARER))
				.findFirst().orElse(""));
	}

	/**
	 * The prefix check ignores case and needs a space after "Bearer". The token is the last
	 * space-separated piece, so "Bearer  a.b" gives "a.b", while "Bearer " alone yields "Bearer",
	 * which then fails the dot check.
	 */
	public KeycloakTokenAuthContext authorizeHeader(String header) throws AuthenticationException {
		if (header == null || header.isBlank()) {
			throw new AuthenticationException(KeycloakAuth.UNAUTHORISED + " (" + KeycloakAuth.ERR_NO_OAUTH_TOKEN + ")");
		}
		if (!header.toLowerCase().startsWith(KeycloakAuth.BEARER.toLowerCase() + " ")) {
			throw new AuthenticationException(KeycloakAuth.UNAUTHORISED + " (" + KeycloakAuth.ERR_MISSING_BEARER_PREFIX + ")");
		}
		return authorizeToken(Arrays.stream(header.split(" ")).reduce((e1, e2) -> e2).orElse("").trim());
	}

	/**
	 * Checks run before Keycloak is contacted: blank, no dot, undecodable payload, each raising
	 * AuthenticationException. Only then does KeycloakTokenAuthContext introspect the token, and
	 * the result is stored in the thread-local context under the AuthContext class key.
	 */
	public KeycloakTokenAuthContext authorizeToken(String token) throws AuthenticationException {
		if (token == null || token.isBlank()) {
			throw new AuthenticationException(KeycloakAuth.UNAUTHORISED + " (" + KeycloakAuth.ERR_CANNOT_PARSE_BEARER_TOKEN + ")");
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("authorize bearer token: {}", StringUtils.abbreviateMiddle(token, "...", 19));
		}
		if (!token.contains(".")) {
			throw new AuthenticationException(KeycloakAuth.UNAUTHORISED + " (" + KeycloakAuth.ERR_MISSING_DOT_IN_BEARER_TOKEN + ")");
		}
		try {
			decodeTokenStrictly(token);
		} catch (Exception e) {
			throw new AuthenticationException(KeycloakAuth.UNAUTHORISED + " (" + KeycloakAuth.ERR_CANNOT_PARSE_BEARER_TOKEN + ": " + e.getMessage() + ")");
		}
		try {
			KeycloakTokenAuthContext response = new KeycloakTokenAuthContext(token, getClient());
			ThreadLocalContext.DEFAULT_INSTANCE.put(AuthContext.class, response);
			LOGGER.debug("got an auth response: {}", response);
			return response;
		} catch (RuntimeException e) {
			throw wrapRuntimeException(e);
		}
	}

	/**
	 * Descends through nested RuntimeException causes to the innermost one. If that one wraps an
	 * AuthenticationException, the wrapped exception is returned as is. An HttpResponseException
	 * keeps its message, plus the response body when the body starts with "{". Anything else gets
	 * the connection-refused text, and in both of these cases the original is attached as the
	 * cause.
	 */
	private AuthenticationException wrapRuntimeException(RuntimeException e) {
		while (e.getCause() instanceof RuntimeException) {
			e = (RuntimeException) e.getCause();
		}
		if (e.getCause() instanceof AuthenticationException) {
			return (AuthenticationException) e.getCause();
		} else if (e instanceof HttpResponseException h) {
			String msg = h.getMessage();
			if (h.getBytes() != null) {
				String response = new String(h.getBytes());
				if (response.startsWith("{")) {
					msg += " / Response from server: " + response;
				}
			}
			AuthenticationException a = new AuthenticationException(msg);
			a.initCause(e);
			return a;
		} else {
			AuthenticationException a = new AuthenticationException(KeycloakAuth.ERR_KEYCLOAK_CONNECTION_REFUSED + "(" + e.getMessage() + ")");
			a.initCause(e);
			return a;
		}
	}

	/**
	 * Walks nested objects key by key, and a null start returns null. Jettison's getJSONObject
	 * throws JSONException for a missing key or a non-object value rather than returning null.
	 */
	static JSONObject queryJSONObject(JSONObject o, String... keys) throws JSONException {
		if (o == null) {
			return null;
		}
		for (String key : keys) {
			if (o != null) {
				o = o.getJSONObject(key);
			}
		}
		return o;
	}

	/**
	 * Never throws and never returns null: a payload that cannot be decoded becomes an empty
	 * object after logging. The abbreviated token is added under "token", keeping its first and
	 * last eight characters when it is longer than nineteen.
	 */
	static JSONObject decodeTokenLeniently(String token) {
		JSONObject decoded;
		try {
			decoded = decodeTokenStrictly(token);
		} catch (JSONException | RuntimeException e) {
			LOGGER.error(KeycloakAuth.INVALID_BEARER_TOKEN_FORMAT, e.getMessage());
			decoded = new JSONObject();
		}
		try {
			decoded.put("token", StringUtils.abbreviateMiddle(token, "...", 19));
		} catch (JSONException e) {
			LOGGER.error(KeycloakAuth.INVALID_BEARER_TOKEN_FORMAT, e.getMessage());
		}
		return decoded;
	}

	/**
	 * Decodes the second dot-separated segment, the payload, and parses it as a JSON object.
	 * "abc." passes the dot check in authorizeToken but is rejected here, because split drops the
	 * trailing empty string and leaves one chunk. Invalid base64 raises IllegalArgumentException
	 * from the decoder, and a parse failure is rethrown with a fixed message and the original
	 * cause.
	 */
	static JSONObject decodeTokenStrictly(String token) throws JSONException {
		String[] chunks = token.split("\\.");
		if (chunks.length < 2) {
			throw new IllegalArgumentException(KeycloakAuth.ERR_MISSING_DOT_IN_BEARER_TOKEN);
		}
		try {
			return new JSONObject(new String(DECODER.decode(chunks[1])));
		} catch (JSONException e) {
			JSONException x = new JSONException("Token does not encode a JSON object");
			x.initCause(e);
			throw x;
		}
	}
}
