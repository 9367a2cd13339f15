package com.melnevo.index.findings.eslint;

import com.melnevo.index.findings.CheckStyleReportReaderBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Reads ESLint reports written with the CheckStyle formatter. ESLint appends the rule to the
 * message, e.g. "Unexpected var, use let or const instead. (no-var)"; the rule becomes the finding
 * group and is removed from the finding's message.
 */
public class ESLintReportReader extends CheckStyleReportReaderBase {

	/** The category of the findings. */
	private static final String CATEGORY = "ESLint";

	/** Group of messages without rule (e.g. parsing errors). */
	private static final String GENERAL_GROUP = "General";

	/** Pattern of a message with the rule in parentheses at its end; groups: message, rule. */
	private static final Pattern MESSAGE_WITH_RULE_PATTERN = Pattern.compile("^(.*?)\\s*\\(([^()\\s]+)\\)\\s*$",
			Pattern.DOTALL);

	/** Constructor. */
	public ESLintReportReader(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex, logger);
	}

	@Override
	protected String getGroup(String message) {
		Matcher matcher = MESSAGE_WITH_RULE_PATTERN.matcher(message);
		if (matcher.matches()) {
			return matcher.group(2);
		}
		return GENERAL_GROUP;
	}

	@Override
	protected String getCategory() {
		return CATEGORY;
	}

	@Override
	protected String getMessageForFinding(String message) {
		Matcher matcher = MESSAGE_WITH_RULE_PATTERN.matcher(message);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return message;
	}
}
