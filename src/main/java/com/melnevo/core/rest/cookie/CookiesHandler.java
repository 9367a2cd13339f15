package com.melnevo.core.rest.cookie;

import java.net.URI;
import java.util.List;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Helper functions for dealing with cookies. */
public class CookiesHandler {

	/**
	 * Converts the Java list of delta cookies to a Apache CookieStore.
	 *
	 * @param url            the URL of the request, which the cookies from the delta list are sent with.
	 * @param deltaCookies   the list of cookies as a Java list
	 */
	public static BasicCookieStore getCookieStore(URI url, List<String> deltaCookies) {
		// Any malformed cookie string throws here, before the store is created, so no partial
		// store is returned.
		List<Cookie> parsedCookies = CookieUtils.parseCookies(url, deltaCookies);
		List<org.apache.http.cookie.Cookie> cookies = CollectionUtils.map(parsedCookies, CookiesHandler::createApacheCookie);

		BasicCookieStore cookieStore = new BasicCookieStore();
		cookies.forEach(cookieStore::addCookie);
		return cookieStore;
	}

	private static org.apache.http.cookie.Cookie createApacheCookie(Cookie cookie) {
		// Copies name, value, domain and path into the Apache cookie type; other attributes keep
		// their defaults.
		BasicClientCookie clientCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
		clientCookie.setDomain(cookie.getDomain());
		clientCookie.setPath(cookie.getPath());
		return clientCookie;
	}
}
