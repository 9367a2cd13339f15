package com.melnevo.commons.utils;

import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/** Utility methods for parsing parameter files as used by Melnevo. */
public class ParameterFileUtils {

	/** Character notating the end of the parameter's name in the parameter files. */
	private static final char COLON = ':';

	/**
	 * Returns the first option name and value (as Pair), with the separator
	 * [COLON] that was found in line or NULL if nothing was found.
	 * <p>
	 * Note: Line breaks that have been escaped for usage in the object as strings
	 * are un-escaped by this method.
	 */
	public static Pair<String, String> findParameterNameAndValue(String line, Set<String> optionNames) {
		// Every colon is tried in turn, so a name may itself contain colons. For "a:b: c" with the
		// names {"a:b"}, "a" misses first, then "a:b" matches with value "c".
		for (int colonPosition = line.indexOf(COLON); colonPosition != -1; colonPosition = line.indexOf(COLON,
				colonPosition + 1)) {
			String parameterName = line.substring(0, colonPosition).trim();
			if (optionNames.contains(parameterName)) {
				// The value is cut after the matching colon only. Later colons stay in the value,
				// and the two-character sequence backslash-n becomes a real newline.
				String parameterValue = line.substring(colonPosition + 1).trim().replace("\\n", "\n");
				return new Pair<>(parameterName, parameterValue);
			}
		}
		// Returned when the line has no colon, or when no prefix before a colon names a known
		// option.
		return null;
	}
}
