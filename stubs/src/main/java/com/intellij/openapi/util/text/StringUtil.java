// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.util.text;

/** String helpers. */
public final class StringUtil {

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

	private StringUtil() {
	}

	/** Removes the suffix from the end of the text if it is there. */
	public static String trimEnd(String text, String suffix) {
		return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
	}

	/** Removes the prefix from the start of the text if it is there. */
	public static String trimStart(String text, String prefix) {
		return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
	}

	/** Removes all leading occurrences of the character. */
	public static String trimLeading(String text, char symbol) {
		int index = 0;
		while (index < text.length() && text.charAt(index) == symbol) {
			index++;
		}
		return text.substring(index);
	}

	/** Formats a file size in bytes with a unit, e.g. "1.5 MB". */
	public static String formatFileSize(long fileSize) {
		double size = fileSize;
		int unit = 0;
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		if (unit == 0) {
			return fileSize + " " + SIZE_UNITS[0];
		}
		String number = String.format(java.util.Locale.ROOT, "%.2f", size).replaceAll("\\.?0+$", "");
		return number + " " + SIZE_UNITS[unit];
	}
}
