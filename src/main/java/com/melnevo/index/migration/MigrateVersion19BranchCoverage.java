package com.melnevo.index.migration;

import java.util.regex.Pattern;

/**
 * Migration of analysis profiles to version 19, which changed the branch coverage rules. Profiles without branch
 * coverage settings pass unchanged; others are refused (see {@link UnknownFormerFormXmlMigrationBase}).
 */
public class MigrateVersion19BranchCoverage extends UnknownFormerFormXmlMigrationBase {

	/** Constructor. */
	public MigrateVersion19BranchCoverage() {
		super("analysis profile version 19", "branch coverage rules");
	}

	/** {@inheritDoc} */
	@Override
	protected Pattern getAffectedContentPattern() {
		return BranchCoverageContent.PATTERN;
	}
}
