package com.melnevo.core.rest.cookie;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utils for dealing with cookies. */
public class CookieUtils {

	/** The name of the parameter that describes the cookies. */
	public static final String DESCRIPTOR_PARAMETER_NAME = "Cookies";
	/** The description of the parameter that describes the cookies. */
	public static final String DESCRIPTOR_PARAMETER_DESCRIPTION = "Pattern: (<domain>:)?<name>=<value>";

	/**
	 * The name of the block parameter name. Allow for cookies to be added to a
	 * session.
	 */
	public static final String BLOCK_PARAMETER_NAME = "cookie";

	/**
	 * The name of the block parameter attribute describing the cookie string.
	 */
	public static final String BLOCK_PARAMETER_ATTRIBUTE_NAME = "cookie-string";
	public static final String BLOCK_PARAMETER_AND_ATTRIBUTE_NAME = BLOCK_PARAMETER_NAME + "." + BLOCK_PARAMETER_ATTRIBUTE_NAME;

	/** The description of the block parameter. */
	public static final String BLOCK_PARAMETER_DESCRIPTION = "Adds a cookie.";

	/** The description of the block parameter attribute describing the cookie string. */
	public static final String BLOCK_PARAMETER_ATTRIBUTE_DESCRIPTION = "Cookie string to be parsed";

	/** The pattern of a cookie: {@code (<domain>:)?<name>=<value>} */
	private static final Pattern COOKIE_PATTERN = Pattern.compile("((.*?):)?(.*?)=(.*?)");

	/**
	 * Parses a list of cookies specified as (&lt;domain&gt;:)?&lt;name&gt;=&lt;value&gt;.
	 *
	 * If no domain is specified, uses the host of the supplied {@code url}.
	 *
	 * @param url           the URL of the request, which the cookies from the delta list are sent with
	 * @param deltaCookies  the list of cookies as a Java list
	 */
	public static List<Cookie> parseCookies(URI url, List<String> deltaCookies) {
		// Fails fast even when the list is empty, because any cookie without a domain needs the
		// host.
		CCSMAssert.isNotNull(url, "URI is null");
		return CollectionUtils.map(deltaCookies, cookie -> parseCookie(url, cookie));
	}

	/**
	 * Parses a cookie string specified as (&lt;domain&gt;:)?&lt;name&gt;=&lt;value&gt;.
	 *
	 * If no domain is specified, uses the host of the supplied {@code url}.
	 *
	 * @param url        the URL of the request, which the cookie is sent with
	 * @param cookieStr  the cookie string
	 *
	 * @throws IllegalArgumentException If the string is not of the correct format.
	 */
	public static Cookie parseCookie(URI url, String cookieStr) {
		// An input without '=' does not match and is rejected below; an empty name or value is
		// accepted.
		Matcher matcher = COOKIE_PATTERN.matcher(cookieStr);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Cookie string cannot be parsed: " + cookieStr);
		}

		// Group 2 is null when no "domain:" prefix was given, which selects the URL host as
		// fallback.
		String domain = determineDomain(matcher.group(2), url);
		String name = matcher.group(3);
		String value = matcher.group(4);

		return new Cookie(name, value, domain);
	}

	/** Returns the domain portion of a cookie, defaulting to the supplied {@code url} if none is provided. */
	private static String determineDomain(String parseRuleResultDomain, URI url) {
		// Use domain from the cookie string if it is specified
		if (parseRuleResultDomain != null) {
			return parseRuleResultDomain;
		}

		if (url.getHost() != null) {
			// The leading dot makes the cookie apply to the host and its subdomains, e.g. host
			// "example.org" gives ".example.org".
			return "." + url.getHost();
		}

		// Raised for URIs without a host, such as relative or opaque URIs, when the cookie string
		// names no domain.
		throw new IllegalArgumentException(
				"The domain for the cookie cannot be retrieved from the URL. "
						+ "Therefore, the cookie domain must be specified."
		);
	}
}
