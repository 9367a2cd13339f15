package com.melnevo.index.migration;

import java.util.regex.Pattern;

/**
 * Migration of analysis profiles to version 27, which changed the branch coverage rules again. Profiles without
 * branch coverage settings pass unchanged; others are refused (see {@link UnknownFormerFormXmlMigrationBase}).
 */
public class MigrateVersion27BranchCoverage extends UnknownFormerFormXmlMigrationBase {

	/** Constructor. */
	public MigrateVersion27BranchCoverage() {
		super("analysis profile version 27", "branch coverage rules");
	}

	/** {@inheritDoc} */
	@Override
	protected Pattern getAffectedContentPattern() {
		return BranchCoverageContent.PATTERN;
	}
}
