package org.solmerio.engine.service.authentication;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;

import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class to handle Melnevo session cookies. {@link SessionCookie}s are
 * specific per Melnevo instance (running at a specific port, or url-prefix)
 *
 * As soon as the service starts, an instance of this class must be created.
 */
/* package */ class SessionCookie {

	/** The name of the cookie for storing session data. */
	private static final String SESSION_COOKIE_NAME = "melnevo-session";

	/** The formatter for formatting cookie expiration date. */
	private static final DateTimeFormatter COOKIE_EXPIRE_DATE_FORMATTER

	// RFC 1123 date format for the cookie expiry
	= DateTimeFormatter.RFC_1123_DATE_TIME;

	/** The name of the session cookie, specific to port and instance name. */
	private final String sessionCookieName;

	/**
	 * The cookie name includes the port and the instance name, so that several instances on one
	 * host do not overwrite each other's sessions; for example port 8080 and instance "My App"
	 * give melnevo-session-8080-myapp.
	 */
	public SessionCookie(int port, String instanceName) {
		String instanceNameSuffix = "";
		if (!StringUtils.isEmpty(instanceName)) {
			// Lowercased with all whitespace removed, because cookie names must not contain
			// spaces.
			instanceNameSuffix = "-" + instanceName.toLowerCase().replaceAll("\\s", "");
		}

		this.sessionCookieName = SESSION_COOKIE_NAME + "-" + port + instanceNameSuffix;
	}

	/** @see #sessionCookieName */
	public String getSessionCookieName() {
		return this.sessionCookieName;
	}

	/**
	 * Creates a HTTP cookie header that stores the given session token containing the given expires. The urlPrefix is used
	 * as prefix for the new cookie.
	 *
	 * @param urlPrefix
	 *            the web urls prefix.
	 */
	public void createWithSessionCookieHeader(String urlPrefix, String token, ZonedDateTime expires, ContainerResponseContext responseContext) {
		// A null expiry gives a cookie without an expiration date.
		Date expirationDate = null;
		if (expires != null) {
			expirationDate = Date.from(expires.toInstant());
		}
		// The path always starts with a single '/', whether or not urlPrefix already has one, so
		// the cookie is scoped to this instance's URLs.
		NewCookie cookie = new NewCookie(getSessionCookieName(), token, "/" + StringUtils.stripPrefix(urlPrefix, "/"), null, Cookie.DEFAULT_VERSION, null, -1, expirationDate, false, false);
		responseContext.getCookies().put(cookie.getName(), cookie);
	}

	/**
	 * Creates a HTTP cookie header that stores the given session token
	 * containing the given expires. The urlPrefix is used as prefix for the
	 * new cookie.
	 */
	public HttpResult createWithSessionCookieHeader(HttpResult result, String urlPrefix, String token,
													ZonedDateTime expires) {
		String cookieHeader = getSessionCookieName() + "=" + token + "; Path=/" + StringUtils
				.stripPrefix(urlPrefix, "/");

		if (expires != null) {
			cookieHeader += "; expires=" + COOKIE_EXPIRE_DATE_FORMATTER.format(expires);
		}
		// A copy of the headers is changed and a new result is built; the given result is left
		// unchanged.
		Map<String, String> customHeaders = result.getCustomHeadersAsCopy();
		// Any Set-Cookie header already in the result is replaced.
		customHeaders.put("Set-Cookie", cookieHeader);
		return new HttpResult(result.getStatusCode(), result.getMimeType(), result.isBinary(),
				result.getPayload(),
				customHeaders);
	}

	/**
	 * @see #createWithSessionCookieHeader(HttpResult, String, String, ZonedDateTime)
	 */
	public HttpResult createWithSessionCookieHeader(HttpResult result, ISolmeRioServiceInfo serviceInfo,
													String token, ZonedDateTime expires) {
		return createWithSessionCookieHeader(result, serviceInfo.getServerConfiguration().getUrlPrefix(), token,
				expires);
	}

	/**
	 * Returns a copy of the given result with a header that unsets the cookie.
	 */
	public HttpResult setSessionCookieRemovalHeader(HttpResult result, ISolmeRioServiceInfo serviceInfo) {
		// An expiry in 1970 makes the browser drop the cookie right away; the value "invalid"
		// matches no session.
		return createWithSessionCookieHeader(result, serviceInfo, "invalid",
				ZonedDateTime.of(LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC), ZoneId.systemDefault()));
	}

}
