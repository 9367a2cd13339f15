package org.solmerio.engine.index.repository;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;

/**
 * {@SolmeRio.Doc}
 */
@ASolmeRioProcessor(description = "Synchronizes from a log entry index to an index mapping from task id to change timestamps.")
public class RepositoryTimestampTaskMappingSynchronizer extends RepositoryTimestampMappingSynchronizerBase {

	/** The index for mapping tasks to log entries. */
	@ASolmeRioFieldParameter(parameter = "repository-timestamp-by-task", attribute = "rw-index", description = "The index for mapping tasks to log entries.")
	public RepositoryTimestampTaskMappingIndex changeByTaskIndex;

	/** The pattern used for extracting the task id. */
	private static final String TASK_REGEX = "TS#[ :]*(\\d+)";

	/** {@inheritDoc} */
	@Override
	protected RepositoryTimestampMappingIndexBase getIndex() {
		// The task index this processor writes to.
		return changeByTaskIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRegex() {
		// The regex is fixed, not configurable; its single group captures the digits, e.g. "TS#:
		// 42" yields "42".
		return TASK_REGEX;
	}
}
