package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * Base class for processors processing deltas based on a
 * {@link RepositoryLogIndex}.
 */
public abstract class RepositoryLogDeltaProcessorBase extends SolmeRioProcessorBase {

	/** Index containing all repository log data */
	private RepositoryLogIndex repositoryLogIndex;

	/** The delta to be processed */
	private KeyDelta delta;

	/** Sets the source index and delta. */
	@ASolmeRioParameter(name = "repository-log", minOccurrences = 1, maxOccurrences = 1, description = "The repository log index and delta.")
	public void setSourceIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") RepositoryLogIndex repositoryLogIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		// Both values come from one parameter that must occur exactly once, so they are always set
		// together.
		this.repositoryLogIndex = repositoryLogIndex;
		this.delta = delta;
	}

	/**
	 * This method is called for processing the delta, if it contains any
	 * commits. Receives the affected commits and the repository log entries of
	 * these commits.
	 */
	abstract public void processDelta(List<CommitDescriptor> commits, List<RepositoryLogEntry> logEntries) throws SolmeRioException;

	@Override
	public Object process() throws SolmeRioException {
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(delta);
		// Deltas without commits skip processDelta entirely, so subclasses never receive empty
		// lists.
		if (!commits.isEmpty()) {
			processDelta(commits, repositoryLogIndex.getEntries(commits));
		}
		// The processor yields no result of its own; all its work happens in processDelta.
		return null;
	}
}
