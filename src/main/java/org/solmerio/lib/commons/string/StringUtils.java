package org.solmerio.lib.commons.string;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collector;

import org.solmerio.lib.commons.collections.Pair;
import java.nio.charset.Charset;
import java.util.Collection;
import org.solmerio.lib.commons.collections.PairList;
import java.text.NumberFormat;
import java.util.Locale;

/** Utility methods for strings and their conversion to and from bytes. */
public final class StringUtils {

	/** The line separator of the platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** Random source for {@link #randomString(int)}. */
	private static final SecureRandom RANDOM = new SecureRandom();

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

	/**
	 * Decodes a hex string (two digits per byte, upper or lower case) as written by {@link #encodeAsHex(byte[])}.
	 *
	 * @throws NumberFormatException
	 *             if the string has an odd length or contains a character that is no hex digit
	 */
	public static byte[] decodeFromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new NumberFormatException("Hex string must have an even length: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) ((hexDigitValue(hex.charAt(2 * i)) << 4) | hexDigitValue(hex.charAt(2 * i + 1)));
		}
		return result;
	}

	/** Returns the value of a hex digit, throwing a {@link NumberFormatException} if it is none. */
	private static int hexDigitValue(char digit) {
		int value = Character.digit(digit, 16);
		if (value < 0) {
			throw new NumberFormatException("Not a hex digit: " + digit);
		}
		return value;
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

	/** Joins the string representations of the elements, separated by a single space. */
	public static String concat(Iterable<?> elements) {
		return concat(elements, " ");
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

	/** Removes all occurrences of the given strings from the text (in the given order). */
	public static String removeAll(String text, String... toRemove) {
		for (String part : toRemove) {
			text = text.replace(part, "");
		}
		return text;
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

	/** Returns the text with its first character in upper case and the others in lower case. */
	public static String toFirstUpper(String text) {
		if (isEmpty(text)) {
			return text;
		}
		return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
	}

	/** Replaces every line break ("\r\n", "\r" or "\n") in the text with the given replacement. */
	public static String replaceLineBreaks(String text, String replacement) {
		return LINE_BREAK_PATTERN.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
	}

	/**
	 * Removes the last part of the text, i.e. everything from the last occurrence of the separator on, e.g.
	 * "a.b.c" gives "a.b" for the separator '.'. If the separator does not occur, the text is returned unchanged.
	 */
	public static String removeLastPart(String text, char separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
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

	/**
	 * Returns the part of the text after the last occurrence of the separator, e.g. "c" for "a.b.c" and '.'. If the
	 * separator does not occur, the text is returned unchanged.
	 */
	public static String getLastPart(String text, char separator) {
		return text.substring(text.lastIndexOf(separator) + 1);
	}

	/**
	 * Returns the part of the text after the last occurrence of the separator string. If the separator does not
	 * occur, the text is returned unchanged.
	 */
	public static String getLastPart(String text, String separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(index + separator.length());
	}

	/**
	 * Returns the part of the text before the first occurrence of the separator, e.g. "a" for "a.b.c" and '.'. If the
	 * separator does not occur, the text is returned unchanged.
	 */
	public static String getFirstPart(String text, char separator) {
		int index = text.indexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
	}

	/**
	 * Returns the part of the text before the first occurrence of the separator string, e.g. "a" for "a.b.c" and
	 * ".". If the separator does not occur, the text is returned unchanged.
	 */
	public static String getFirstPart(String text, String separator) {
		int index = text.indexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
	}

	/**
	 * Removes one pair of single quotes enclosing the text, e.g. "abc" for "'abc'". Text that is not enclosed in
	 * single quotes is returned unchanged.
	 */
	public static String removeSingleQuotes(String text) {
		if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/**
	 * Returns the part of the text before the given occurrence (1-based) of the
	 * separator, i.e. its first parts, e.g. "a.b" for "a.b.c", 2 and '.'. If the
	 * separator occurs less often, the text is returned unchanged.
	 */
	public static String getFirstParts(String text, int partCount, char separator) {
		int index = -1;
		for (int i = 0; i < partCount; i++) {
			index = text.indexOf(separator, index + 1);
			if (index < 0) {
				return text;
			}
		}
		return text.substring(0, index);
	}

	/**
	 * Returns the text padded on the left with the fill character to the given
	 * width, e.g. "07" for "7", 2 and '0'. Longer texts are returned unchanged.
	 */
	public static String flushRight(String text, int width, char fill) {
		return fillString(width - text.length(), fill) + text;
	}

	/**
	 * Returns the text with the prefix prepended before the separator, or the text
	 * unchanged if the prefix is empty.
	 */
	public static String addPrefix(String text, String separator, String prefix) {
		if (isEmpty(prefix)) {
			return text;
		}
		return prefix + separator + text;
	}

	/**
	 * Returns the text with the suffix appended after the separator, or the text
	 * unchanged if the suffix is empty.
	 */
	public static String addSuffix(String text, String separator, String suffix) {
		if (isEmpty(suffix)) {
			return text;
		}
		return text + separator + suffix;
	}

	/** Returns the longest common prefix of the two texts. */
	public static String longestCommonPrefix(String first, String second) {
		int length = 0;
		while (length < first.length() && length < second.length() && first.charAt(length) == second.charAt(length)) {
			length++;
		}
		return first.substring(0, length);
	}

	/**
	 * Joins the texts with the delimiter, except for the last two, which are
	 * joined with the last delimiter, e.g. "a, b and c".
	 */
	public static String joinDifferentLastDelimiter(Collection<String> texts, String delimiter,
			String lastDelimiter) {
		return texts.stream().collect(joiningDifferentLastDelimiter(delimiter, lastDelimiter));
	}

	/**
	 * Returns the literal text shortened to the given number of characters, with
	 * "..." appended if it was longer.
	 */
	public static String shortenLiteral(String literal, int maxLength) {
		if (literal.length() <= maxLength) {
			return literal;
		}
		return literal.substring(0, Math.max(0, maxLength)) + "...";
	}

	/** Returns a string consisting of the given character repeated the given number of times. */
	public static String fillString(int length, char character) {
		return String.valueOf(character).repeat(Math.max(0, length));
	}

	/**
	 * Returns the number of lines of the text, i.e. the number of line breaks (\n, \r\n or \r) plus one. The empty
	 * text has one line.
	 */
	public static int countLines(String text) {
		return splitLines(text).length;
	}

	/** Splits the text at each occurrence of the whole separator string. Adjacent separators do not yield empty parts. */
	public static String[] splitByWholeSeparator(String text, String separator) {
		return org.apache.commons.lang3.StringUtils.splitByWholeSeparator(text, separator);
	}

	/**
	 * Splits the text at each occurrence of the whole separator string into at most the given number of parts (0 for
	 * no limit); the last part holds the rest of the text. Adjacent separators do not yield empty parts.
	 */
	public static String[] splitByWholeSeparator(String text, String separator, int maxParts) {
		return org.apache.commons.lang3.StringUtils.splitByWholeSeparator(text, separator, maxParts);
	}

	/** Splits the text into its lines at line breaks (\n, \r\n or \r). The empty text gives one empty line. */
	public static String[] splitLines(String text) {
		return text.split("\r\n|\r|\n", -1);
	}

	/** Returns whether the text ends with the suffix, ignoring case. */
	public static boolean endsWithIgnoreCase(String text, String suffix) {
		return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/** Returns whether the text starts with one of the given prefixes. */
	public static boolean startsWithOneOf(String text, String... prefixes) {
		for (String prefix : prefixes) {
			if (text.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the string representations ({@link Object#toString()}) of the given objects, in iteration order. */
	public static List<String> toStrings(Collection<?> objects) {
		List<String> result = new ArrayList<>(objects.size());
		for (Object object : objects) {
			result.add(String.valueOf(object));
		}
		return result;
	}

	/** Converts the bytes to a string using the given charset. */
	public static String bytesToString(byte[] bytes, Charset charset) {
		return new String(bytes, charset);
	}

	/**
	 * Applies all given regex replacements to the text, in order; each pattern's matches are replaced by the
	 * replacement (which may refer to groups, e.g. "$1").
	 */
	public static String applyAllReplacements(String text, PairList<Pattern, String> replacements) {
		for (int i = 0; i < replacements.size(); i++) {
			text = replacements.getFirst(i).matcher(text).replaceAll(replacements.getSecond(i));
		}
		return text;
	}

	/** The character used to escape separators in {@link #concatWithEscapeCharacter(List, String)}. */
	private static final char ESCAPE_CHARACTER = '\\';

	/**
	 * Joins the elements with the given separator. Occurrences of the separator and of the escape character '\' in
	 * the elements are escaped with '\', so that {@link #splitWithEscapeCharacter(String, String)} gives the elements
	 * back.
	 */
	public static String concatWithEscapeCharacter(List<String> elements, String separator) {
		List<String> escaped = new ArrayList<>(elements.size());
		for (String element : elements) {
			escaped.add(element.replace(String.valueOf(ESCAPE_CHARACTER), "" + ESCAPE_CHARACTER + ESCAPE_CHARACTER)
					.replace(separator, ESCAPE_CHARACTER + separator));
		}
		return String.join(separator, escaped);
	}

	/**
	 * Splits the text at the matches of the separator (a regular expression) that are not escaped with '\'. An
	 * escaped separator is unescaped and stays in its element; other escape sequences are kept as they are, so that
	 * they can be split and unescaped by a later step. Throws an {@link IllegalArgumentException} if the text ends
	 * with an unfinished escape sequence.
	 */
	public static List<String> splitWithEscapeCharacter(String text, String separator) {
		List<String> result = new ArrayList<>();
		if (text == null) {
			return result;
		}
		Matcher separatorMatcher = Pattern.compile(separator).matcher(text);
		StringBuilder current = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char character = text.charAt(i);
			if (character == ESCAPE_CHARACTER) {
				if (i + 1 >= text.length()) {
					throw new IllegalArgumentException("Unfinished escape sequence at the end of: " + text);
				}
				separatorMatcher.region(i + 1, text.length());
				if (separatorMatcher.lookingAt() && separatorMatcher.end() > i + 1) {
					current.append(separatorMatcher.group());
					i = separatorMatcher.end();
				} else {
					current.append(character).append(text.charAt(i + 1));
					i += 2;
				}
				continue;
			}
			separatorMatcher.region(i, text.length());
			if (separatorMatcher.lookingAt() && separatorMatcher.end() > i) {
				result.add(current.toString());
				current.setLength(0);
				i = separatorMatcher.end();
				continue;
			}
			current.append(character);
			i++;
		}
		result.add(current.toString());
		return result;
	}

	/** The line separator used when assembling multi-line texts (the platform's). */
	public static final String CR = System.lineSeparator();

	/** Returns a new list of the given strings in lower case. */
	public static List<String> lowercaseList(Collection<String> strings) {
		List<String> result = new ArrayList<>(strings.size());
		for (String string : strings) {
			result.add(string.toLowerCase());
		}
		return result;
	}

	/** Returns the text with the prefix prepended unless it already starts with it. */
	public static String ensureStartsWith(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text;
		}
		return prefix + text;
	}

	/** Returns how often the character occurs in the text. */
	public static int countCharacter(String text, char character) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == character) {
				count++;
			}
		}
		return count;
	}

	/** Returns the text between the given prefix and suffix. */
	public static String surroundWith(String text, String prefix, String suffix) {
		return prefix + text + suffix;
	}

	/** Returns the string with its characters in reverse order. */
	public static String reverse(String string) {
		return new StringBuilder(string).reverse().toString();
	}

	/** Returns a random string of the given length made of letters and digits (from a secure random source). */
	public static String randomString(int length) {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder result = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			result.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		}
		return result.toString();
	}

	/** Removes all white space characters from the text. */
	public static String removeWhitespace(String text) {
		return text.replaceAll("\\s+", "");
	}

	/**
	 * Replaces each occurrence of a key of the map in the text by its value. At
	 * each position the longest matching key wins; replaced text is not searched
	 * again.
	 */
	public static String replaceFromMap(String text, Map<String, String> replacements) {
		StringBuilder result = new StringBuilder();
		int index = 0;
		while (index < text.length()) {
			String match = null;
			for (String key : replacements.keySet()) {
				if (!key.isEmpty() && text.startsWith(key, index) && (match == null || key.length() > match.length())) {
					match = key;
				}
			}
			if (match == null) {
				result.append(text.charAt(index));
				index++;
			} else {
				result.append(replacements.get(match));
				index += match.length();
			}
		}
		return result.toString();
	}

	/** The characters with a special meaning in Markdown, to be escaped with {@link #escapeChars(String, List)}. */
	public static final List<Character> MARKDOWN_ESCAPE_CHARACTERS = List.of('\\', '`', '*', '_', '{', '}', '[', ']',
			'(', ')', '#', '+', '-', '!', '|', '<', '>', '~', '=');

	/**
	 * Splits the text before each occurrence of the separator that is not nested between the open
	 * and close characters; the separator starts the next part. For example, "(a)(b)" split at '('
	 * with '(' and ')' gives "", "(a)" and "(b)".
	 */
	public static List<String> splitTopLevel(String text, char separator, char open, char close) {
		List<String> parts = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int depth = 0;
		for (char c : text.toCharArray()) {
			if (c == separator && depth == 0) {
				parts.add(current.toString());
				current.setLength(0);
			}
			if (c == open) {
				depth++;
			} else if (c == close && depth > 0) {
				depth--;
			}
			current.append(c);
		}
		parts.add(current.toString());
		return parts;
	}

	/** Escapes each occurrence of one of the given characters with a preceding backslash. */
	public static String escapeChars(String text, List<Character> chars) {
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (chars.contains(c)) {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Returns the first <code>length</code> characters of the text (all of it if it is shorter);
	 * <code>null</code> stays <code>null</code>.
	 */
	public static String getBeginning(String text, int length) {
		if (text == null) {
			return null;
		}
		return text.substring(0, Math.min(length, text.length()));
	}

	/** Returns the longest common suffix of both strings. */
	public static String longestCommonSuffix(String first, String second) {
		int length = 0;
		while (length < first.length() && length < second.length()
				&& first.charAt(first.length() - 1 - length) == second.charAt(second.length() - 1 - length)) {
			length++;
		}
		return first.substring(first.length() - length);
	}

	/** Returns the strings of the list that end with the suffix, in list order. */
	public static List<String> filterBySuffix(String suffix, List<String> strings) {
		List<String> result = new ArrayList<>();
		for (String string : strings) {
			if (string.endsWith(suffix)) {
				result.add(string);
			}
		}
		return result;
	}

	/** Removes one pair of enclosing double quotes, if the text starts and ends with one. */
	public static String removeQuotes(String text) {
		if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/**
	 * Cuts the text to <code>maxLength</code> characters and appends the suffix if it is longer
	 * than that; shorter texts are returned unchanged.
	 */
	public static String truncate(String text, int maxLength, String suffix) {
		if (text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength) + suffix;
	}

	/** Returns the word with an "s" appended unless the count is 1 (e.g. "1 project", "2 projects"). */
	public static String pluralize(String word, int count) {
		if (count == 1) {
			return word;
		}
		return word + "s";
	}

	/**
	 * Returns the name if it is not among the used names, else the name with the first suffix "_1", "_2", ... that
	 * makes it unused.
	 */
	public static String createUniqueName(String name, java.util.Set<String> usedNames) {
		String uniqueName = name;
		for (int counter = 1; usedNames.contains(uniqueName); counter++) {
			uniqueName = name + "_" + counter;
		}
		return uniqueName;
	}

	/** Returns whether the text starts with the prefix, ignoring case. */
	public static boolean startsWithIgnoreCase(String text, String prefix) {
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** Removes the prefix from the text if the text starts with it (ignoring case); else returns the text. */
	public static String stripPrefixIgnoreCase(String text, String prefix) {
		if (startsWithIgnoreCase(text, prefix)) {
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Returns the default value if the text is null or empty, else the text. */
	public static String defaultIfNullOrEmpty(String text, String defaultValue) {
		if (text == null || text.isEmpty()) {
			return defaultValue;
		}
		return text;
	}

	/** Returns whether the text contains at least one of the given strings. */
	public static boolean containsOneOf(String text, Iterable<String> candidates) {
		for (String candidate : candidates) {
			if (text.contains(candidate)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the text starts with at least one of the given prefixes. */
	public static boolean startsWithOneOf(String text, Iterable<String> prefixes) {
		for (String prefix : prefixes) {
			if (text.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Formats the number with grouping separators (e.g. 12,345 or 1,234.5). */
	public static String format(Number number) {
		return NumberFormat.getInstance(Locale.US).format(number);
	}

	/** Formats a ratio (1.0 is 100%) as percentage with at most one fraction digit, e.g. 42.5%. */
	public static String formatAsPercentage(double ratio) {
		NumberFormat format = NumberFormat.getPercentInstance(Locale.US);
		format.setMaximumFractionDigits(1);
		return format.format(ratio);
	}

	/**
	 * Puts the prefix in front of each line of the text; the first line gets it only if
	 * prefixFirstLine is set.
	 */
	public static String prefixLines(String text, String prefix, boolean prefixFirstLine) {
		String[] lines = splitLines(text);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				result.append(LINE_SEPARATOR);
			}
			if (i > 0 || prefixFirstLine) {
				result.append(prefix);
			}
			result.append(lines[i]);
		}
		return result.toString();
	}

	/**
	 * Returns the edit (Levenshtein) distance of the two strings: the least number of inserted, deleted or replaced
	 * characters that turns one into the other.
	 */
	public static int editDistance(String first, String second) {
		int[] previous = new int[second.length() + 1];
		int[] current = new int[second.length() + 1];
		for (int j = 0; j <= second.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= first.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= second.length(); j++) {
				int replaceCost = first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + replaceCost);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[second.length()];
	}

	/** Replaces all line separators (\r\n, \r) by \n, whatever the platform is. */
	public static String normalizeLineSeparatorsPlatformIndependent(String text) {
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}
}
