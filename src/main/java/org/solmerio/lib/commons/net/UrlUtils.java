package org.solmerio.lib.commons.net;

import com.google.common.net.UrlEscapers;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utility methods for URLs. */
public final class UrlUtils {

	/** Splits a URL into scheme, authority, path, query and fragment (RFC 3986, appendix B). */
	private static final Pattern URL_PATTERN = Pattern
			.compile("^(?:([^:/?#]+):)?(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(?:#(.*))?$", Pattern.DOTALL);

	private UrlUtils() {
		// utility class
	}

	/**
	 * Converts the given URL string to a {@link URI}. Unlike {@link URI#URI(String)}, characters that are not legal
	 * in a URI (such as spaces) are quoted instead of rejected, as long as the URL contains no percent-escapes.
	 *
	 * @throws URISyntaxException
	 *             if the URL cannot be turned into a URI
	 */
	public static URI convertUriFromUrl(String url) throws URISyntaxException {
		try {
			return new URI(url);
		} catch (URISyntaxException e) {
			Matcher matcher = URL_PATTERN.matcher(url);
			if (!matcher.matches()) {
				throw e;
			}
			// This constructor quotes all illegal characters of the components
			return new URI(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5));
		}
	}

	/** Percent-encodes the given string for use as a single path segment of a URL; "/" is encoded as well. */
	public static String encodePathSegment(String segment) {
		return UrlEscapers.urlPathSegmentEscaper().escape(segment);
	}

	/** Encodes the given string for use as name or value of a URL query parameter (form encoding, UTF-8). */
	public static String encodeQueryParameter(String parameter) {
		return URLEncoder.encode(parameter, StandardCharsets.UTF_8);
	}
}
