package org.solmerio.engine.index.repository;

import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;

/** Synchronizes from a log entry index to an index mapping from task id to commit. */
@ASolmeRioProcessor(description = "Synchronizes from a log entry index to an index mapping from task id to commit.")
public class RepositoryCommitTaskMappingSynchronizer extends RepositoryCommitMappingSynchronizerBase {

	/** The change by task index. */
	@ASolmeRioFieldParameter(parameter = RepositoryCommitTaskMappingIndex.INDEX_NAME, attribute = "rw-index", description = "The index for mapping tasks to log entries.")
	public RepositoryCommitTaskMappingIndex changeByTaskIndex;

	/** The pattern used for matching Task IDs. */
	private static final Pattern TASK_REGEX = Pattern.compile("TS#[ :]*(\\d+)");

	/** {@inheritDoc} */
	@Override
	protected RepositoryCommitMappingIndexBase getIndex() {
		return changeByTaskIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected Pattern getPattern() {
		// Task IDs use a fixed pattern; for example, "TS#42 done" maps the commit to task "42".
		return TASK_REGEX;
	}
}
