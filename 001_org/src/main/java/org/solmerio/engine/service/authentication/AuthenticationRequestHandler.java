package org.solmerio.engine.service.authentication;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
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
 */
public class AuthenticationRequestHandler {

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

	/** The name of the session cookie used for authentication. */
	private static final String SESSION_COOKIE_NAME = "melnevo-session";

	/** The separator between username and password in a session token. */
	/* package */static final String USERNAME_PASSWORD_SEPARATOR = ":";

	/** The format of the 'expires' timestamp of cookies. */
	private static final DateFormat COOKIE_EXPIRE_DATE_FORMAT = new SimpleDateFormat(
			"EEE, d MMM yyyy HH:mm:ss");

	/** Number of days you stay logged in. */
	private static final int STAY_LOGGED_IN_DAYS = 30;

	/** List of all users currently logged in. */
	private static final Map<String, CachedUser> SESSION_CACHE = new LinkedHashMap<String, CachedUser>(
			1000, 0.6f, true) {
		@Override
		protected boolean removeEldestEntry(
				java.util.Map.Entry<String, CachedUser> eldest) {
			// Sessions and access keys each keep at most 500 most recently used entries.
			return size() > 500;
		}
	};

	/** List of all access keys used to validate users. */
	private static final Map<String, CachedUser> ACCESS_KEY_CACHE = new LinkedHashMap<String, CachedUser>(
			1000, 0.6f, true) {
		@Override
		protected boolean removeEldestEntry(
				java.util.Map.Entry<String, CachedUser> eldest) {
			return size() > 500;
		}
	};

	/**
	 * Suffix appended to the session cookie name. Contains the TCP port of the
	 * server.
	 */
	private static String sessionCookieSuffix = "";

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

	/**
	 * Constructor for this class. Stores several values for later use.
	 */
	public AuthenticationRequestHandler(
			SchemaAwareStorageSystem globalStorageSystem, String urlPrefix,
			int tcpPort) throws StorageException {
		this.urlPrefix = urlPrefix;

		userIndex = globalStorageSystem.openIndex("users",
				UserIndex.class, null);
		sessionIndex = globalStorageSystem.openIndex("sessions",
				SessionIndex.class, null);
		accessKeyIndex = globalStorageSystem.openIndex(
				AccessKeyIndex.INDEX_NAME, AccessKeyIndex.class, null);

		// The port is stored in a static field, so the last created handler decides the cookie
		// name for all handlers.
		sessionCookieSuffix = "-" + tcpPort;
	}

	/** Returns the name of the session cookie. */
	private static String getSessionCookieName() {
		return SESSION_COOKIE_NAME + sessionCookieSuffix;
	}

	/**
	 * Will authenticate the request.
	 *
	 * @return the authenticated user or null if no user could be authenticated.
	 */
	public User authenticate(HttpServletRequest request) throws ServiceException {
		try {
			// The system property is read once at class load; when set, every request runs as the
			// "admin" user.
			if (AUTHENTICATION_DISABLED) {
				return userIndex.getValue("admin");
			}

			// Basic authentication is tried first; a session cookie is only checked when no access
			// key user was found.
			User user = authenticateViaBasicAuth(request);
			if (user != null) {
				return user;
			}

			return authenticateViaSessionCookie(request);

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
	private User authenticateViaBasicAuth(HttpServletRequest request)
			throws StorageException {
		String authHeader = request.getHeader("Authorization");
		if (authHeader != null
				&& authHeader.startsWith(BASIC_AUTHENTICATION_PREFIX)) {

			// BASIC authentication is ignored for requests to .html files
			if (request.getPathInfo().endsWith(".html")) {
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
	 * Clears the {@link #ACCESS_KEY_CACHE}. Should be called to make sure that
	 * access token changes are used in further authentication requests. Thread
	 * safe.
	 */
	public static void clearAccessTokenCache() {
		// Clearing everything is simpler than finding the entries of one user, since cache keys
		// hold the secret key.
		synchronized (ACCESS_KEY_CACHE) {
			ACCESS_KEY_CACHE.clear();
		}
	}

	/** Splits the given combined username and password (separated by a colon). */
	private static Pair<String, String> splitUsernameAndPassword(String combined) {
		String[] parts = combined.split(USERNAME_PASSWORD_SEPARATOR, 2);
		return new Pair<String, String>(parts[0], parts[1]);
	}

	/** Manages authentication information stored in session cookies. */
	private User authenticateViaSessionCookie(HttpServletRequest request)
			throws StorageException {
		String sessionToken = getSessionCookieValue(request);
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
	 * Returns the value of the session cookie or <code>null</code> if that
	 * cookie is not present.
	 */
	private static String getSessionCookieValue(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (getSessionCookieName().equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * Adds the session cookie to the given {@link HttpResult}. The cookie will
	 * contain the token for the passed user and will expire in the given amount
	 * of time.
	 */
	public static void addSessionCookieHeader(User user, HttpResult result,
			ISolmeRioServiceInfo serviceInfo, SessionIndex sessionIndex,
			boolean stayLoggedIn) throws StorageException {
		String token = user.getUsername() + USERNAME_PASSWORD_SEPARATOR
				+ SecurityUtils.getRandomString(32);

		Date expirationDate = null;

		// Without the stay logged in option the stored expiry is two days ahead but the cookie
		// gets no expires attribute, so the browser drops it at session end; with it both are 32
		// days ahead.
		long expires = DateUtils.getNow().getTime()
				+ DEFAULT_EXPIRATION_TIME_MILLIS;
		if (stayLoggedIn) {
			expires += DateUtils.daysToMilliseconds(STAY_LOGGED_IN_DAYS);
			expirationDate = new Date(expires);
		}

		sessionIndex.setValue(token, expires);
		setSessionCookieHeader(result, serviceInfo, token, expirationDate);
	}

	/**
	 * Sets an custom HTTP header on the given result to set a session cookie
	 * including the given token that expires at the given expirationDate, if
	 * one is given.
	 */
	private static void setSessionCookieHeader(HttpResult result,
			ISolmeRioServiceInfo serviceInfo, String token, Date expires) {
		setSessionCookieHeader(result, serviceInfo.getServerConfiguration()
				.getUrlPrefix(), token, expires);
	}

	/**
	 * Sets an custom HTTP header on the given result to set a session cookie
	 * including the given token that expires at the given expirationDate, if
	 * one is given.
	 */
	private static void setSessionCookieHeader(HttpResult result,
			String urlPrefix, String token, Date expires) {
		String cookieHeader = getSessionCookieName() + "=" + token + "; Path=/"
				+ StringUtils.stripPrefix(urlPrefix, "/");
		if (expires != null) {
			synchronized (COOKIE_EXPIRE_DATE_FORMAT) {
				// SimpleDateFormat is not thread safe, hence the lock; its default time zone is
				// used although the text says GMT.
				cookieHeader += "; expires="
						+ COOKIE_EXPIRE_DATE_FORMAT.format(expires) + " GMT";
			}
		}
		result.addCustomHeader("Set-Cookie", cookieHeader);
	}

	/** Removes the session token from the current session cookie */
	public static void removeSessionCookie(HttpQuery query,
			HttpResult result, ISolmeRioServiceInfo serviceInfo,
			SessionIndex sessionIndex) throws StorageException {
		String token = query.getCookieValue(getSessionCookieName());
		if (token != null) {
			sessionIndex.removeValue(token);
			synchronized (SESSION_CACHE) {
				SESSION_CACHE.remove(token);
			}
		}
		// A date at the epoch makes the browser delete the cookie at once, whether or not a token
		// was present.
		setSessionCookieHeader(result, serviceInfo, "invalid", new Date(0));
	}

	/** Checks whether the given request contains a valid session cookie. */
	public static boolean hasValidSessionCookie(HttpQuery query,
			SessionIndex sessionIndex) throws StorageException {
		String token = query.getCookieValue(getSessionCookieName());
		if (token == null) {
			return false;
		}

		Long expirationTimestamp = sessionIndex.getValue(token);
		return expirationTimestamp != null
				&& expirationTimestamp > DateUtils.getNow().getTime();
	}

	/**
	 * If the session cookie from the given request is marked as "close to
	 * expiration" by {@link #authenticateViaSessionCookie(HttpServletRequest)}
	 * this method will prolong the expiration time in the index and send a new
	 * session cookie.
	 */
	public void updateSessionExpiration(HttpQuery query, HttpResult result)
			throws StorageException {
		String token = query.getCookieValue(getSessionCookieName());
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
			setSessionCookieHeader(result, urlPrefix, token, null);
		}
	}

}
