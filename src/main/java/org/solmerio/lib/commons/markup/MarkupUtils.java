package org.solmerio.lib.commons.markup;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for texts placed into Markdown (and HTML) markup. */
public final class MarkupUtils {

	/** The characters with a meaning in Markdown. */
	private static final String MARKDOWN_SYMBOLS = "\\`*_{}[]()#+-.!|<>~";

	/** Not instantiable. */
	private MarkupUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Escapes the characters with a meaning in Markdown by a backslash. */
	public static String escapeMarkdownRelevantSymbols(String text) {
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (MARKDOWN_SYMBOLS.indexOf(c) >= 0) {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}

	/** Escapes the characters that start or end HTML tags and entities ({@code < > &}). */
	public static String escapeHtmlTags(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
