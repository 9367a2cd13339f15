package org.solmerio.engine.service.shared;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.function.Function;

import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helper methods for usage in core services.
 */
public class ServiceUtils {

	/**
	 * Checks whether the given address is a valid URL or file system path.
	 */
	public static boolean isValidServerAddress(String address) {
		// An existing local path is accepted before any URL check, so a path without "://" still
		// passes.
		if (new File(address).exists()) {
			return true;
		}
		// Anything else needs an explicit scheme separator before the URI syntax check runs.
		if (!address.contains("://")) {
			return false;
		}
		try {
			UrlUtils.convertUriFromUrl(address);
			return true;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/** Percent-encodes the given string for use as a single path segment of a URL; "/" is encoded as well. */
	public static String encodePathSegment(String segment) {
		return UrlUtils.encodePathSegment(segment);
	}

	/**
	 * Percent-encodes each segment of the given uniform path for use in a URL; the "/" between the segments are
	 * kept, e.g. "src/a b.java" gives "src/a%20b.java".
	 */
	public static String encodeUniformPath(String uniformPath) {
		StringBuilder result = new StringBuilder();
		String separator = "";
		for (String segment : uniformPath.split("/", -1)) {
			result.append(separator).append(UrlUtils.encodePathSegment(segment));
			separator = "/";
		}
		return result.toString();
	}

	/** Returns an error message when the given identifier contains invalid characters. */
	public static Optional<String> getErrorMessageForInvalidIdentifiers(String identifierText,
			String identifierDescription) {
		// Quotes the identifier, truncated to 9 characters with dots, with linebreaks removed so
		// the message stays on one line.
		Function<String, String> truncate = identifier -> "\""
				+ StringUtils.removeAll(StringUtils.truncateWithThreeDots(identifier, 9), "\n")
				+ "\"";
		// Checks run in order and only the first problem is reported; linebreaks are checked first
		// since they would also match the control-character class.
		if (identifierText.contains("\n")) {
			return Optional.of(identifierDescription + " " + truncate.apply(identifierText)
					+ " contains linebreaks");
		}
		if (identifierText.matches(".*\\p{C}.*")) {
			return Optional.of(identifierDescription + " " + truncate.apply(identifierText)
					+ " contains invisible Unicode control characters");
		}
		if (identifierText.equals("")) {
			return Optional.of(identifierDescription + " is empty");
		}
		return Optional.empty();
	}

	/** URL-encodes the given string (UTF-8) for use as a query parameter value. */
	public static String encodeURL(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
