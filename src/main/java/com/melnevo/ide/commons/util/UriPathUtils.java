package com.melnevo.ide.commons.util;

import java.nio.charset.StandardCharsets;

/**
 * Turns file system paths into the path part of URIs: each path segment is percent-encoded, "\" becomes "/".
 */
public final class UriPathUtils {

	/** Characters that stand unencoded in every segment of a URI path (RFC 3986 pchar without ':' and '+'). */
	private static final String UNRESERVED_SEGMENT_CHARACTERS = "-._~!$&'()*,;=@";

	private UriPathUtils() {
		// utility class
	}

	/**
	 * Turns an absolute file system path into an absolute URI path, e.g. "/home/a b" into "/home/a%20b" and
	 * "C:\dir" into "/C:/dir".
	 */
	public static String toAbsoluteUriPath(String path) {
		String normalizedPath = path.replace('\\', '/');
		if (!normalizedPath.startsWith("/")) {
			normalizedPath = "/" + normalizedPath;
		}
		return encode(normalizedPath, true);
	}

	/**
	 * Turns a relative file system path into a relative URI path that can be resolved against a folder URI, e.g.
	 * "src/a b.java" into "src/a%20b.java". A ':' is encoded, so that it is not read as a URI scheme.
	 */
	public static String toRelativeUriPath(String path) {
		String normalizedPath = path.replace('\\', '/');
		while (normalizedPath.startsWith("/")) {
			normalizedPath = normalizedPath.substring(1);
		}
		return encode(normalizedPath, false);
	}

	/** Percent-encodes all characters of the path except the separators and the unreserved characters. */
	private static String encode(String path, boolean keepColons) {
		StringBuilder result = new StringBuilder();
		for (byte character : path.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (character & 0xff);
			if (isAsciiLetterOrDigit(c) || c == '/' || UNRESERVED_SEGMENT_CHARACTERS.indexOf(c) >= 0
					|| (keepColons && c == ':')) {
				result.append(c);
			} else {
				result.append('%').append(String.format("%02X", character & 0xff));
			}
		}
		return result.toString();
	}

	/** Whether the character is an ASCII letter or digit. */
	private static boolean isAsciiLetterOrDigit(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}
}
