package org.solmerio.engine.core.driver.util;

import java.io.IOException;
import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Parses parameter values of triggers, given as lines {@code parameter.attribute=value}. Empty
 * lines and lines starting with {@code #} are skipped; a key may occur several times.
 */
public final class PropertyUtils {

	/** Utility class. */
	private PropertyUtils() {
	}

	/**
	 * Parses the lines into a map from keys to their values in order. The key is trimmed, the
	 * value is taken as it is.
	 *
	 * @throws IOException
	 *             if a line is no comment and has no {@code =} or an empty key.
	 */
	public static ListMap<String, String> parseProperties(List<String> lines) throws IOException {
		ListMap<String, String> properties = new ListMap<>();
		int lineNumber = 0;
		for (String line : lines) {
			lineNumber++;
			String trimmedLine = line.trim();
			if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
				continue;
			}
			int equalsIndex = line.indexOf('=');
			if (equalsIndex < 0) {
				throw new IOException("Line " + lineNumber + " is no key=value pair: " + line);
			}
			String key = line.substring(0, equalsIndex).trim();
			if (key.isEmpty()) {
				throw new IOException("Line " + lineNumber + " has an empty key: " + line);
			}
			properties.add(key, line.substring(equalsIndex + 1));
		}
		return properties;
	}

	/**
	 * Parses the lines like {@link #parseProperties(List)}, into a map whose values may later be
	 * joined by other objects (e.g. indexes) for the same keys.
	 */
	public static ListMap<String, Object> parseCqProperties(List<String> lines) throws IOException {
		ListMap<String, Object> properties = new ListMap<>();
		for (var entry : parseProperties(lines).entrySet()) {
			for (String value : entry.getValue()) {
				properties.add(entry.getKey(), value);
			}
		}
		return properties;
	}
}
