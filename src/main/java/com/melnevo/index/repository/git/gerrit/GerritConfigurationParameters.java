package com.melnevo.index.repository.git.gerrit;

/**
 * Class holding Gerrit configuration parameters, which may be retrieved from different
 * sources but can be processed the same way.
 */
public class GerritConfigurationParameters {

    /** Whether only red findings should trigger a vote on Gerrit. */
	final boolean isIgnoreYellowFindingsForVotesEnabled;

	/** Whether only red findings should be added into the commit comment. */
	final boolean isIgnoreYellowFindingsForCommentsEnabled;

	/** Whether detailed findings should be posted as line comments in Gerrit. */
	final boolean isDetailedLineCommentsEnabled;

	/** Constructor */
	public GerritConfigurationParameters(boolean isIgnoreYellowFindingsForVotesEnabled,
			boolean isIgnoreYellowFindingsForCommentsEnabled, boolean isDetailedLineCommentsEnabled) {
		// Plain holder copied from trigger settings so the uploader receives the three flags
		// together, regardless of their source.
		this.isIgnoreYellowFindingsForVotesEnabled = isIgnoreYellowFindingsForVotesEnabled;
		this.isIgnoreYellowFindingsForCommentsEnabled = isIgnoreYellowFindingsForCommentsEnabled;
		this.isDetailedLineCommentsEnabled = isDetailedLineCommentsEnabled;
	}
}
