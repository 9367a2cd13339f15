package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A documentation for a configuration option.
 */
public class OptionDocumentation extends DocumentationNodeBase<OptionDocumentation> {

	/**
	 * This matches threshold values still in their raw JSON form, for example
	 * {"yellowThreshold":"10","redThreshold":"20"}; the quotes and fixed key order must match
	 * exactly.
	 */
	private static final Pattern THRESHOLD_VALUES_PATTERN = Pattern.compile(
			"\\{\"yellowThreshold\":\"(?<yellow>\\d+)\",\"redThreshold\":\"(?<red>\\d+)\"\\}");

	/** The value of the option. */
	private String value;

	/**
	 * Creates a documentation node for the option.
	 */
	public OptionDocumentation(String optionName, String description, String checkName, String value) {
		super(tidyOptionName(optionName, checkName), description);
		// The value must not be null, because tidyValue calls equals on it.
		this.value = tidyValue(value);
	}

	@Override
	protected List<OptionDocumentation> getChildren() {
		return CollectionUtils.emptyList();
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		layouter.appendBullet(layouter.escape(name), 1);
		if (!StringUtils.isEmpty(description)) {
			layouter.append(" ");
			// A trailing period is dropped from the description so it reads cleanly inside the
			// parentheses.
			layouter.appendItalic("(" + StringUtils.stripSuffix(description, ".") + ")");
		}
		layouter.append(": ");

		Matcher thresholdValuesMatcher = THRESHOLD_VALUES_PATTERN.matcher(value);
		// Raw threshold JSON is shown as colored YELLOW and RED limits; any other value is escaped
		// and printed in bold.
		if (thresholdValuesMatcher.matches()) {
			layouter.appendColorized("YELLOW", ETrafficLightColor.YELLOW);
			layouter.append(" if threshold of ");
			layouter.appendBold(thresholdValuesMatcher.group("yellow"));
			layouter.append(" is violated, ");
			layouter.appendColorized("RED", ETrafficLightColor.RED);
			layouter.append(" if threshold of ");
			layouter.appendBold(thresholdValuesMatcher.group("red"));
			layouter.append(" is violated");
			layouter.appendNewLine();
		} else {
			layouter.appendBold(layouter.escape(value));
			layouter.appendNewLine();
		}
	}

	/**
	 * Replaces logical true and false values with meaningful text.
	 */
	private static String tidyValue(String value) {
		// The comparison is case-sensitive, so only the exact strings "true" and "false" become
		// Yes and No.
		if (value.equals(Boolean.TRUE.toString())) {
			return "Yes";
		} else if (value.equals(Boolean.FALSE.toString())) {
			return "No";
		}
		return value;
	}

	/**
	 * Removes the (potentially present) check name from the option name (which is used to distinguish the same option
	 * from different checks) and tidies the remaining text.
	 *
	 * @param optionName
	 *            the option name
	 * @param checkName
	 *            the name of the check the option is attached to
	 * @return a tidied String containing only the option name
	 */
	private static String tidyOptionName(String optionName, String checkName) {
		if (checkName == null) {
			return optionName;
		}

		// If the name does not start with the check name it is kept whole and only leading
		// separators are trimmed.
		String tidyName = StringUtils.stripPrefix(optionName, checkName);
		// Strips leading whitespace, colons and dashes left behind by the prefix, for example
		// "MyCheck - max length" becomes "max length".
		return tidyName.replaceFirst("^[\\s:-]+(.*)", "$1");
	}

}
