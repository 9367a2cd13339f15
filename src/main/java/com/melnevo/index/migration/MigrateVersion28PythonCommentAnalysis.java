package com.melnevo.index.migration;

import java.util.regex.Pattern;

/**
 * Migration of analysis profiles to version 28, which changed the comment analysis of Python code. Profiles that do
 * not analyze Python pass unchanged; others are refused (see {@link UnknownFormerFormXmlMigrationBase}).
 */
public class MigrateVersion28PythonCommentAnalysis extends UnknownFormerFormXmlMigrationBase {

	/** Matches a languages element that lists Python. */
	private static final Pattern PYTHON_LANGUAGE_PATTERN = Pattern.compile("<languages[^>]*>.*PYTHON.*</languages>",
			Pattern.DOTALL);

	/** Constructor. */
	public MigrateVersion28PythonCommentAnalysis() {
		super("analysis profile version 28", "Python comment analysis settings");
	}

	/** {@inheritDoc} */
	@Override
	protected Pattern getAffectedContentPattern() {
		return PYTHON_LANGUAGE_PATTERN;
	}
}
