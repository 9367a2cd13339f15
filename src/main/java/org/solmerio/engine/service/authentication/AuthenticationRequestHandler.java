package org.solmerio.engine.service.authentication;

import java.nio.charset.Charset;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.Cookie;

import org.apache.commons.codec.binary.Base64;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.IMessageListener;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.IMultiPartFormDataProvider;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Authenticates HTTP requests via BASIC authentication with access keys or via
 * session cookies and manages the session cookies.
 * <p>
 * The caches of authenticated users are kept per JVM; changes of users and
 * access keys are announced via the {@link IMessageBroker} so that the caches
 * of all instances are invalidated.
 */
public class AuthenticationRequestHandler implements IMessageListener {

	/** Default expiration time for a session cookie. */
	private static final long DEFAULT_EXPIRATION_TIME_MILLIS = DateUtils
			.daysToMilliseconds(2);

	/** Minimum time to set the expiration time into the future on. */
	private static final long DEFAULT_EXTENSION_TIME_MILLIS = DateUtils
			.daysToMilliseconds(2);

	/**
	 * Maximal number of session tokens kept in memory for updating the
	 * expiration time of session cookies. If more tokens are kept, the entire
	 * memory is freed to prevent memory leaks.
	 */
	private static final int MAXIMAL_SESSION_TOKENS_FOR_EXPIRATION = 100;

	/**
	 * If this property is set to true when starting Melnevo ALL authentication
	 * will be disabled. All requests (including admin requests) will be
	 * allowed. This property is thus only useful for development purposes to
	 * access a Melnevo server without caring about authentication at all.
	 */
	private static final String AUTHENTICATION_DISABLED_PROPERTY = "com.melnevo.dev.disable-authentication";

	/** Is set based on {@link #AUTHENTICATION_DISABLED_PROPERTY}. */
	private static final boolean AUTHENTICATION_DISABLED = Boolean
			.getBoolean(AUTHENTICATION_DISABLED_PROPERTY);

	/** BASIC authentication prefix. */
	private static final String BASIC_AUTHENTICATION_PREFIX = "Basic ";

	/** The encoding to be used for user/password information. */
	private static final Charset AUTHENTICATION_DEFAULT_ENCODING = Charset
			.forName("ISO-8859-1");

	/** The separator between username and password in a session token. */
	/* package */static final String USERNAME_PASSWORD_SEPARATOR = ":";

	/** The channel on which cache invalidations are announced to all instances. */
	private static final String CACHE_INVALIDATION_CHANNEL = AuthenticationRequestHandler.class.getSimpleName();

	/**
	 * Message on the {@link #CACHE_INVALIDATION_CHANNEL} clearing the access key
	 * cache. Other messages name the user whose cached sessions are dropped.
	 */
	private static final String CLEAR_ACCESS_KEYS_MESSAGE = "";

	/** Number of days you stay logged in. */
	private static final int STAY_LOGGED_IN_DAYS = 30;

	/** List of all users currently logged in. */
	private static final Map<String, CachedUser> SESSION_CACHE = new LinkedHashMap<String, CachedUser>(
			1000, 0.6f, true) {
		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, CachedUser> eldest) {
			// Sessions and access keys each keep at most 500 most recently used entries.
			return size() > 500;
		}
	};

	/** List of all access keys used to validate users. */
	private static final Map<String, CachedUser> ACCESS_KEY_CACHE = new LinkedHashMap<String, CachedUser>(
			1000, 0.6f, true) {
		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, CachedUser> eldest) {
			return size() > 500;
		}
	};

	/**
	 * All cached session tokens that are candidates for updating their
	 * expiration timestamp in the index.
	 */
	private final Set<String> sessionTokensMarkedForExpirationUpdate = new HashSet<>();

	/** The INDEX for the user data. */
	private final UserIndex userIndex;

	/** Index used for associating session tokens to usernames and expiry dates. */
	private final SessionIndex sessionIndex;

	/** The INDEX for the access keys. */
	private final AccessKeyIndex accessKeyIndex;

	/** The URL prefix used as path of the session cookie. */
	private final String urlPrefix;

	/** The session cookie of this instance (its name contains port and instance name). */
	private final SessionCookie sessionCookie;

	/**
	 * Constructor for this class. Stores several values for later use and
	 * listens for cache invalidations announced via the message broker.
	 */
	public AuthenticationRequestHandler(
			SchemaAwareStorageSystem globalStorageSystem, String urlPrefix,
			int tcpPort, String instanceName, IMessageBroker messageBroker) throws StorageException {
		this.urlPrefix = urlPrefix;

		userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
		sessionIndex = globalStorageSystem.openGlobalIndex(SessionIndex.class, null);
		accessKeyIndex = globalStorageSystem.openGlobalIndex(AccessKeyIndex.class, null);

		sessionCookie = new SessionCookie(tcpPort, instanceName);
		messageBroker.registerListener(CACHE_INVALIDATION_CHANNEL, this);
	}

	/**
	 * Will authenticate the request. The session token is read from the session
	 * cookie or, if there is none, from the form field named like the session
	 * cookie (read via the given provider, which may be null).
	 *
	 * @return the authenticated user or null if no user could be authenticated.
	 */
	public User authenticate(ContainerRequestContext requestContext,
			IMultiPartFormDataProvider formDataProvider) throws ServiceException {
		try {
			// The system property is read once at class load; when set, every request runs as the
			// "admin" user.
			if (AUTHENTICATION_DISABLED) {
				return userIndex.getValue("admin");
			}

			// Basic authentication is tried first; a session cookie is only checked when no access
			// key user was found.
			User user = authenticateViaBasicAuth(requestContext);
			if (user != null) {
				return user;
			}

			return authenticateViaSessionToken(getSessionToken(requestContext, formDataProvider));

		} catch (StorageException e) {
			throw new InternalServiceException(
					"Failed to authenticate user due to storage problems: "
							+ e.getMessage(), e);
		}
	}

	/**
	 * Authenticates the request via the BASIC authorization header, which
	 * contains the username and the access key.
	 */
	private User authenticateViaBasicAuth(ContainerRequestContext requestContext)
			throws StorageException {
		String authHeader = requestContext.getHeaderString("Authorization");
		if (authHeader != null
				&& authHeader.startsWith(BASIC_AUTHENTICATION_PREFIX)) {

			// BASIC authentication is ignored for requests to .html files
			if (requestContext.getUriInfo().getPath().endsWith(".html")) {
				// Requests for HTML pages are left to the session cookie, so a browser's Basic
				// credentials do not log in the page.
				return null;
			}

			String userAndPass = StringUtils.stripPrefix(authHeader,
					BASIC_AUTHENTICATION_PREFIX);
			byte[] decoded = Base64.decodeBase64(userAndPass);
			// A decoded header without a colon makes the split return one part, and reading the
			// second part throws.
			Pair<String, String> parts = splitUsernameAndPassword(new String(
					decoded, AUTHENTICATION_DEFAULT_ENCODING));
			return authenticateViaAccessToken(parts.getFirst(),
					parts.getSecond());
		}
		return null;
	}

	/** Checks if the combination username/accessKey is valid. */
	private User authenticateViaAccessToken(String username, String accessKey)
			throws StorageException {
		// try to load from cache
		String cacheKey = username + USERNAME_PASSWORD_SEPARATOR + accessKey;
		synchronized (ACCESS_KEY_CACHE) {
			CachedUser cachedUser = ACCESS_KEY_CACHE.get(cacheKey);
			if (cachedUser != null && cachedUser.isValid()) {
				return cachedUser.access();
			}
		}

		// load from index
		String storedKey = accessKeyIndex.getValue(username);
		// A key that matches but belongs to a removed user returns null and is not cached.
		if (storedKey != null && storedKey.equals(accessKey)) {
			User user = userIndex.getValue(username);
			if (user != null) {
				synchronized (ACCESS_KEY_CACHE) {
					ACCESS_KEY_CACHE.put(cacheKey, new CachedUser(user));
				}
			}
			return user;
		}
		return null;
	}

	/**
	 * Clears the {@link #ACCESS_KEY_CACHE} of all instances. Should be called to
	 * make sure that access token changes are used in further authentication
	 * requests. Thread safe.
	 */
	public static void clearAccessTokenCache(IMessageBroker messageBroker) {
		clearLocalAccessTokenCache();
		messageBroker.sendMessage(CACHE_INVALIDATION_CHANNEL, CLEAR_ACCESS_KEYS_MESSAGE);
	}

	/** Clears the {@link #ACCESS_KEY_CACHE} of this JVM. */
	private static void clearLocalAccessTokenCache() {
		// Clearing everything is simpler than finding the entries of one user, since cache keys
		// hold the secret key.
		synchronized (ACCESS_KEY_CACHE) {
			ACCESS_KEY_CACHE.clear();
		}
	}

	/**
	 * Drops the cached sessions and access keys of the given user in all
	 * instances, so that changes of the user take effect in the next request.
	 */
	public static void invalidateSessionCacheForUser(String username, IMessageBroker messageBroker) {
		invalidateLocalCachesForUser(username);
		messageBroker.sendMessage(CACHE_INVALIDATION_CHANNEL, username);
	}

	/** Same as {@link #invalidateSessionCacheForUser(String, IMessageBroker)} for several users. */
	public static void invalidateSessionCacheForUsers(Collection<String> usernames, IMessageBroker messageBroker) {
		for (String username : usernames) {
			invalidateSessionCacheForUser(username, messageBroker);
		}
	}

	/**
	 * Drops the cache entries of the given user in this JVM. The keys of both
	 * caches start with the username and the separator.
	 */
	private static void invalidateLocalCachesForUser(String username) {
		String keyPrefix = username.toLowerCase() + USERNAME_PASSWORD_SEPARATOR;
		synchronized (SESSION_CACHE) {
			SESSION_CACHE.keySet().removeIf(token -> token.toLowerCase().startsWith(keyPrefix));
		}
		synchronized (ACCESS_KEY_CACHE) {
			ACCESS_KEY_CACHE.keySet().removeIf(key -> key.toLowerCase().startsWith(keyPrefix));
		}
	}

	/** Handles a cache invalidation announced by this or another instance. */
	@Override
	public void receive(String message) {
		if (CLEAR_ACCESS_KEYS_MESSAGE.equals(message)) {
			clearLocalAccessTokenCache();
		} else {
			invalidateLocalCachesForUser(message);
		}
	}

	/** Splits the given combined username and password (separated by a colon). */
	private static Pair<String, String> splitUsernameAndPassword(String combined) {
		String[] parts = combined.split(USERNAME_PASSWORD_SEPARATOR, 2);
		return new Pair<String, String>(parts[0], parts[1]);
	}

	/** Authenticates via the given session token (may be null). */
	private User authenticateViaSessionToken(String sessionToken)
			throws StorageException {
		if (sessionToken == null) {
			return null;
		}

		// first search in cache (this needs to be synchronized so that the
		// cache map is not modified at the same time by different threads)
		synchronized (SESSION_CACHE) {
			CachedUser cachedUser = SESSION_CACHE.get(sessionToken);
			if (cachedUser != null && cachedUser.isValid()) {
				return cachedUser.access();
			}
		}

		// search in storage
		Long validUntil = sessionIndex.getValue(sessionToken);
		long now = DateUtils.getNow().getTime();
		// A token expiring exactly now still counts as valid here, while the check in the cookie
		// method requires a later time.
		if (validUntil != null && validUntil >= now) {

			// extract username from token
			User user = userIndex.getValue(splitUsernameAndPassword(sessionToken)
					.getFirst());
			if (user == null) {
				return null;
			}

			// refresh session if it is close to expiration
			if (validUntil < now + DateUtils.daysToMilliseconds(1)) {
				synchronized (sessionTokensMarkedForExpirationUpdate) {
					sessionTokensMarkedForExpirationUpdate.add(sessionToken);
				}
			}

			// insert into cache
			synchronized (SESSION_CACHE) {
				// The cached user stays valid by its own rules, even after the stored expiry has
				// passed.
				SESSION_CACHE.put(sessionToken, new CachedUser(user));
			}
			return user;
		}
		return null;
	}

	/**
	 * Returns the session token of the request, i.e. the value of the session
	 * cookie or, if that cookie is not present, of the form field named like the
	 * session cookie (read via the given provider, which may be null). Returns
	 * <code>null</code> if neither is present.
	 */
	public String getSessionToken(ContainerRequestContext requestContext,
			IMultiPartFormDataProvider formDataProvider) {
		Cookie cookie = requestContext.getCookies().get(sessionCookie.getSessionCookieName());
		if (cookie != null) {
			return cookie.getValue();
		}
		if (formDataProvider == null) {
			return null;
		}
		return formDataProvider.getParameter(sessionCookie.getSessionCookieName()).orElse(null);
	}

	/**
	 * Returns a copy of the given {@link HttpResult} with a session cookie. The
	 * cookie will contain a new token for the passed user, which is stored in the
	 * session index. Without stayLoggedIn, the cookie ends with the browser
	 * session.
	 */
	public HttpResult createSessionCookieHeader(User user, HttpResult result,
			ISolmeRioServiceInfo serviceInfo, SessionIndex sessionIndex,
			boolean stayLoggedIn) throws StorageException {
		String token = user.getUsername() + USERNAME_PASSWORD_SEPARATOR
				+ SecurityUtils.getRandomString(32);

		ZonedDateTime expirationDate = null;

		// Without the stay logged in option the stored expiry is two days ahead but the cookie
		// gets no expires attribute, so the browser drops it at session end; with it both are 32
		// days ahead.
		long expires = DateUtils.getNow().getTime()
				+ DEFAULT_EXPIRATION_TIME_MILLIS;
		if (stayLoggedIn) {
			expires += DateUtils.daysToMilliseconds(STAY_LOGGED_IN_DAYS);
			expirationDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(expires), ZoneId.systemDefault());
		}

		sessionIndex.setValue(token, expires);
		return sessionCookie.createWithSessionCookieHeader(result, serviceInfo, token, expirationDate);
	}

	/**
	 * Removes the session token of the current session cookie (in all
	 * instances) and returns a copy of the given result that deletes the cookie.
	 */
	public HttpResult removeSessionCookie(HttpQuery query,
			HttpResult result, ISolmeRioServiceInfo serviceInfo,
			SessionIndex sessionIndex, IMessageBroker messageBroker) throws StorageException {
		String token = query.getCookieValue(sessionCookie.getSessionCookieName());
		if (token != null) {
			sessionIndex.removeValue(token);
			synchronized (SESSION_CACHE) {
				SESSION_CACHE.remove(token);
			}
			// The token starts with the username, so the other instances drop that user's cached
			// sessions and re-check them against the index.
			messageBroker.sendMessage(CACHE_INVALIDATION_CHANNEL,
					splitUsernameAndPassword(token).getFirst());
		}
		// A date at the epoch makes the browser delete the cookie at once, whether or not a token
		// was present.
		return sessionCookie.setSessionCookieRemovalHeader(result, serviceInfo);
	}

	/** Checks whether the given request contains a valid session cookie. */
	public boolean hasValidSessionCookie(HttpQuery query,
			SessionIndex sessionIndex) throws StorageException {
		String token = query.getCookieValue(sessionCookie.getSessionCookieName());
		if (token == null) {
			return false;
		}

		Long expirationTimestamp = sessionIndex.getValue(token);
		return expirationTimestamp != null
				&& expirationTimestamp > DateUtils.getNow().getTime();
	}

	/**
	 * If the session cookie from the given request is marked as "close to
	 * expiration" by {@link #authenticateViaSessionToken(String)}
	 * this method will prolong the expiration time in the index and send a new
	 * session cookie with the response.
	 */
	public void updateSessionExpiration(ContainerRequestContext requestContext,
			ContainerResponseContext responseContext) throws StorageException {
		String token = getSessionToken(requestContext, null);
		if (token == null) {
			return;
		}

		boolean updateExpiration = false;
		synchronized (sessionTokensMarkedForExpirationUpdate) {
			updateExpiration = sessionTokensMarkedForExpirationUpdate
					.remove(token);

			// When more than 100 tokens are marked, all marks are dropped to bound memory; those
			// sessions are simply not prolonged.
			if (sessionTokensMarkedForExpirationUpdate.size() > MAXIMAL_SESSION_TOKENS_FOR_EXPIRATION) {
				sessionTokensMarkedForExpirationUpdate.clear();
			}
		}

		if (updateExpiration) {
			long newExpirationTime = DateUtils.getNow().getTime()
					+ DEFAULT_EXTENSION_TIME_MILLIS;
			sessionIndex.setValue(token, newExpirationTime);
			// The refreshed cookie has no expires attribute, so it lasts only until the browser
			// closes.
			sessionCookie.createWithSessionCookieHeader(urlPrefix, token, null, responseContext);
		}
	}

}
