package com.melnevo.index.migration;

import java.util.regex.Pattern;

/** Recognizes branch coverage settings in the XML of an analysis profile. */
/* package */ final class BranchCoverageContent {

	/** Matches option names or values mentioning branch coverage. */
	/* package */ static final Pattern PATTERN = Pattern.compile("<string>[^<]*branch[ _-]?coverage[^<]*</string>",
			Pattern.CASE_INSENSITIVE);

	/** Constant holder. */
	private BranchCoverageContent() {
	}
}
