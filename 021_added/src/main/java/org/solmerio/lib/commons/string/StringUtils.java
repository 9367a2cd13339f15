package org.solmerio.lib.commons.string;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collector;

import org.solmerio.lib.commons.collections.Pair;

/** Utility methods for strings and their conversion to and from bytes. */
public final class StringUtils {

	/** The line separator of the platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** Pattern matching any of the common line breaks. */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\r|\n");

	/** Pattern matching horizontal whitespace at the start of each line. */
	private static final Pattern LEADING_LINE_WHITESPACE_PATTERN = Pattern.compile("^\\h+", Pattern.MULTILINE);

	/** Digits used for hex encoding. */
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private StringUtils() {
		// utility class
	}

	/** Returns whether the given string is {@code null} or has length 0. */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** Returns the empty string for {@code null}, otherwise the given string. */
	public static String emptyIfNull(String text) {
		return defaultIfNull(text, "");
	}

	/** Returns {@code null} for {@code null} or the empty string, otherwise the given string. */
	public static String nullIfEmpty(String text) {
		if (isEmpty(text)) {
			return null;
		}
		return text;
	}

	/** Returns the default value if the given string is {@code null}, otherwise the string itself. */
	public static String defaultIfNull(String text, String defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		return text;
	}

	/** Encodes the string as UTF-8. Returns {@code null} for {@code null}. */
	public static byte[] stringToBytes(String text) {
		if (text == null) {
			return null;
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Decodes the UTF-8 bytes to a string. Returns {@code null} for {@code null}. */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Decodes {@code length} UTF-8 bytes starting at {@code offset} to a string. */
	public static String bytesToString(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}

	/** Returns the bytes as lower case hex string, two digits per byte. */
	public static String encodeAsHex(byte[] bytes) {
		char[] result = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			result[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
			result[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
		}
		return new String(result);
	}

	/** Returns a stream reading the UTF-8 bytes of the given string. */
	public static InputStream toInputStream(String text) {
		return new ByteArrayInputStream(stringToBytes(text));
	}

	/** Joins the string representations of the elements with the given separator. */
	public static String concat(Iterable<?> elements, String separator) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Object element : elements) {
			if (!first) {
				result.append(separator);
			}
			result.append(element);
			first = false;
		}
		return result.toString();
	}

	/** Joins the string representations of the elements with the given separator. */
	public static String concat(Object[] elements, String separator) {
		return concat(Arrays.asList(elements), separator);
	}

	/**
	 * Returns a collector joining the elements with the given delimiter, except for the last two elements, which are
	 * joined with the last delimiter, e.g. "a, b or c".
	 */
	public static Collector<CharSequence, ?, String> joiningDifferentLastDelimiter(String delimiter,
			String lastDelimiter) {
		return Collector.<CharSequence, List<CharSequence>, String> of(ArrayList::new, List::add, (left, right) -> {
			left.addAll(right);
			return left;
		}, parts -> {
			if (parts.size() <= 1) {
				return String.join(delimiter, parts);
			}
			return String.join(delimiter, parts.subList(0, parts.size() - 1)) + lastDelimiter
					+ parts.get(parts.size() - 1);
		});
	}

	/** Returns the text with the given suffix appended, unless it already ends with it. */
	public static String ensureEndsWith(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text;
		}
		return text + suffix;
	}

	/** Removes the prefix from the text if the text starts with it; otherwise returns the text unchanged. */
	public static String stripPrefix(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the suffix from the text if the text ends with it; otherwise returns the text unchanged. */
	public static String stripSuffix(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/** Removes all occurrences of the given string from the text. */
	public static String removeAll(String text, String toRemove) {
		return text.replace(toRemove, "");
	}

	/**
	 * Splits the text at each occurrence of the separator. Empty parts are kept, e.g. "a,,b" gives "a", "" and "b". A
	 * {@code null} or empty text gives an empty list.
	 */
	public static List<String> splitToList(String text, String separator) {
		if (isEmpty(text)) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(text.split(Pattern.quote(separator), -1)));
	}

	/**
	 * Splits the text at the last occurrence of the separator. The first element holds the text before, the second
	 * the text after the separator. If the separator does not occur, the first element is the whole text and the
	 * second is {@code null}.
	 */
	public static Pair<String, String> splitAtLast(String text, char separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return new Pair<>(text, null);
		}
		return new Pair<>(text.substring(0, index), text.substring(index + 1));
	}

	/**
	 * Splits the text into its lines at "\r\n", "\r" or "\n". The line breaks are not included; n line breaks give
	 * n+1 lines.
	 */
	public static List<String> splitLinesAsList(String text) {
		return new ArrayList<>(Arrays.asList(LINE_BREAK_PATTERN.split(text, -1)));
	}

	/** Returns the text up to (excluding) its first line break, or the whole text if it has none. */
	public static String getFirstLine(String text) {
		return LINE_BREAK_PATTERN.split(text, 2)[0];
	}

	/** Returns at most the first {@code count} characters of the text. */
	public static String getFirstCharacters(String text, int count) {
		return text.substring(0, Math.min(count, text.length()));
	}

	/** Removes the horizontal whitespace at the beginning of every line of the text. */
	public static String removeWhitespaceAtBeginningOfLine(String text) {
		return LEADING_LINE_WHITESPACE_PATTERN.matcher(text).replaceAll("");
	}

	/**
	 * Returns the text unchanged if it has at most {@code maxLength} characters. Otherwise the first
	 * {@code maxLength} characters are kept and "..." is appended.
	 */
	public static String truncateWithThreeDots(String text, int maxLength) {
		if (text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength) + "...";
	}

	/** Returns the text with its first character in upper case. */
	public static String capitalize(String text) {
		if (isEmpty(text)) {
			return text;
		}
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/** Returns whether the text contains the search string, ignoring case. */
	public static boolean containsIgnoreCase(String text, String search) {
		for (int i = 0; i + search.length() <= text.length(); i++) {
			if (text.regionMatches(true, i, search, 0, search.length())) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the text contains at least one of the given strings. */
	public static boolean containsOneOf(String text, String... candidates) {
		for (String candidate : candidates) {
			if (text.contains(candidate)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the text ends with at least one of the given suffixes. */
	public static boolean endsWithOneOf(String text, String... suffixes) {
		for (String suffix : suffixes) {
			if (text.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the stack trace of the given throwable, as printed by {@link Throwable#printStackTrace()}. */
	public static String obtainStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		try (PrintWriter printWriter = new PrintWriter(writer)) {
			throwable.printStackTrace(printWriter);
		}
		return writer.toString();
	}
}
