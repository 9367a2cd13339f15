package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for a Jira custom sprint field.
 */
public class JiraCustomSprintFieldParser {

	private static final String OPEN_ARRAY_CHARACTER = "\\[";
	private static final String CLOSE_ARRAY_CHARACTER = "]";
	private static final String COMMA = ",";
	private static final String EQUALS = "=";
	private static final String NAME_KEY = "name";

	/**
	 * If a customSprintField is not valid or empty, an empty string will be
	 * returned. Otherwise sprint names are collected and concatenated.
	 */
	public static String getSprintNamesOrEmpty(String sprintField, ILogger logger) {
		if (isStringNullOrEmpty(sprintField)) {
			logWarning(logger, "Empty or null Jira custom sprint field");
			return "";
		}

		List<String> sprintNames = new ArrayList<>();

		try {
			// The input is split only at the first '[', so any nested brackets stay in the
			// remainder. If there is no '[', index 1 is out of range and the catch below returns
			// "".
			String[] jsonStrings = sprintField.split(OPEN_ARRAY_CHARACTER, 2);
			// If there is no ']', lastIndexOf returns -1 and substring throws. That case is also
			// reported as malformed.
			int lastArrayClosure = jsonStrings[1].lastIndexOf(CLOSE_ARRAY_CHARACTER);

			// remove everything after the end of the array if present
			sprintField = jsonStrings[1].substring(0, lastArrayClosure);
			// The text is split on every comma, so a sprint name that contains a comma or '=' is
			// cut short. For example, "name=A=B" yields only "A".
			String[] fields = sprintField.split(COMMA);

			for (String fieldString : fields) {
				String[] field = fieldString.split(EQUALS);
				// Keys are matched exactly and are not trimmed, so " name" after a space does not
				// match.
				if (field[0].equals(NAME_KEY)) {
					sprintNames.add(field[1].trim());
				}
			}
			// Input that has no name entries returns "" without logging a warning.
			return StringUtils.concat(sprintNames, ", ");

		} catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
			logWarning(logger, "Malformed custom sprint field");
			return "";
		}
	}

	private static boolean isStringNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

	private static void logWarning(ILogger logger, String message) {
		logger.warn(message);
	}

}
