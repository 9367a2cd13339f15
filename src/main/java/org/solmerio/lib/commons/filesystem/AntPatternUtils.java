package org.solmerio.lib.commons.filesystem;

import java.util.regex.Pattern;

/**
 * Utility methods for ANT patterns (see https://ant.apache.org/manual/dirtasks.html#patterns): {@code *} matches any
 * characters except the separator {@code /}, {@code ?} a single such character, {@code **} any number of directories,
 * and a pattern ending with {@code /} matches everything below that directory. Backslashes count as separators.
 */
public final class AntPatternUtils {

	/** Utility class. */
	private AntPatternUtils() {
	}

	/**
	 * Converts the ANT pattern to a regular expression that matches (with {@link java.util.regex.Matcher#matches()})
	 * the paths the ANT pattern matches.
	 */
	public static Pattern convertPattern(String antPattern, boolean caseSensitive) {
		String pattern = antPattern.replace('\\', '/');
		if (pattern.endsWith("/")) {
			pattern += "**";
		}

		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				// any number of directories, including none
				regex.append("(?:.*/)?");
				i += 3;
			} else if (pattern.startsWith("/**", i) && i + 3 == pattern.length()) {
				// the directory itself and everything below it
				regex.append("(?:/.*)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else if (c == '*') {
				regex.append("[^/]*");
				i++;
			} else if (c == '?') {
				regex.append("[^/]");
				i++;
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
				i++;
			}
		}

		int flags = 0;
		if (!caseSensitive) {
			flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		return Pattern.compile(regex.toString(), flags);
	}
}
