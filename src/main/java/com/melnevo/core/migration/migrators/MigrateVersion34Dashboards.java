package com.melnevo.core.migration.migrators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Redesign of the label widget: the "Bold text" parameter is replaced by
 * "Enable formatting", and the title is converted to formatted text in which
 * special characters are escaped and which is marked bold if the label was bold
 * before.
 */
public class MigrateVersion34Dashboards extends DashboardMigratorBase {

	public static final String FORMATTING_PARAMETER = "\"Enable formatting\": true";
	private static final Pattern BOLD_FONT_PARAMETER = Pattern.compile("\"Bold text\"\\s*:\\s*(true|false)");
	private static final Pattern TITLE_PARAMETER = Pattern.compile("\"Title\"\\s*:\\s*\"(.+)\".*,\\s*\"Text size\"");

	private static final String TO_ESCAPE_CHARACTER = "[!\"#$%&'()*+\\/:;<=>?@\\[\\]^_`{|}~-]";

	// INFO: required to escape the characters double, to first escape regex, and second the json escape.
	private static final String JAVA_ESCAPED_BACKSLASH = "\\";

	/** Constructor */
	public MigrateVersion34Dashboards() {
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return updateLabelWidgetParameters(descriptorJSON);
	}

	public static String updateLabelWidgetParameters(String descriptorJSON) {
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON, widgetString -> {
			// Only widget strings starting with "label" are changed. Each of them must contain
			// "Bold text", otherwise matcher.group below throws IllegalStateException.
			if (!widgetString.trim().startsWith("\"label")) {
				// INFO: skip non-label widgets -> they don't use the
				// format
				// currently used by this migration step
				return widgetString;
			}
			String result = widgetString;

			Matcher matcher = BOLD_FONT_PARAMETER.matcher(result);

			matcher.find();
			boolean isBold = Boolean.parseBoolean(matcher.group(1));
			result = matcher.replaceFirst(FORMATTING_PARAMETER);

			// The title is expected to be followed by "Text size" within the same widget string.
			// The greedy ".+" captures up to the last quote before it.
			matcher = TITLE_PARAMETER.matcher(result);
			matcher.find();
			String title = matcher.group(1);

			// quoteReplacement keeps the backslashes and dollar signs of the new title literal in
			// replaceFirst.
			result = matcher.replaceFirst(
					"\"Title\": \"" + Matcher.quoteReplacement(getNewTitle(isBold, title)) + "\",\"Text size\"");

			return result;
		});
	}

	private static String getNewTitle(boolean isBold, String title) {
		// Each backslash, except one that escapes a double quote, is doubled first. This has to
		// come before escaping the other characters, or their new escape backslashes would be
		// doubled again.
		title = title.replaceAll(Pattern.quote(JAVA_ESCAPED_BACKSLASH) + "(?!\")", "$0$0");
		// Each listed punctuation character gets two backslashes in the JSON text, for example
		// "a_b" becomes "a\\_b", which decodes to "a\_b".
		title = title.replaceAll(TO_ESCAPE_CHARACTER, getJsonEscapeCharacterReplacement());
		if (isBold) {
			title = "**" + title + "**";
		}

		return title;
	}

	private static String getJsonEscapeCharacterReplacement() {
		// transform JAVA_ESCAPED_BACKSLASH to regex, similar to
		// java.util.regex.Pattern, to Java escaping and finally to what is
		// needed (JSON escaping)
		String literalEscape = Matcher.quoteReplacement(JAVA_ESCAPED_BACKSLASH);
		// This produces the replacement text "\\\\$0". Both backslashes are quoted, so the match
		// ends up preceded by two literal backslashes.
		StringBuilder builder = new StringBuilder(literalEscape).append(literalEscape).append("$0");
		return builder.toString();
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V34;
	}
}
