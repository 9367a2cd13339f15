package org.solmerio.engine.index.repository;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;

/**
 * {@SolmeRio.Doc}
 */
@ASolmeRioProcessor(description = "Synchronizes from a log entry index to an index mapping from issue id to change timestamps.")
public class RepositoryTimestampIssueMappingSynchronizer extends RepositoryTimestampMappingSynchronizerBase {

	/** The index for mapping CRs to log entries. */
	@ASolmeRioFieldParameter(parameter = "repository-timestamp-by-issue", attribute = "rw-index", description = "The index for mapping CRs to log entries.")
	public RepositoryTimestampIssueMappingIndex changeByIssueIndex;

	/** The pattern used for extracting the issue id. Should contain parentheses. */
	@ASolmeRioFieldParameter(parameter = "issue-pattern", attribute = "regex", description = "The pattern used for extracting the issue id. Should contain parentheses.")
	public String issuePattern;

	/** {@inheritDoc} */
	@Override
	protected RepositoryTimestampMappingIndexBase getIndex() {
		// The issue index this processor writes to.
		return changeByIssueIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRegex() {
		// The configured pattern must have a capturing group; group 1 is taken as the issue id,
		// and a pattern without one makes processing fail.
		return issuePattern;
	}
}
