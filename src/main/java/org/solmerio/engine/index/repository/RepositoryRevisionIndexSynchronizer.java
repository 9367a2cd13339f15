/*
 * Records, for each log entry in a delta, which commit descriptor belongs to its revision in its
 * repository. The key is a (revision, repository identifier) pair. Commits and log entries arrive
 * as parallel lists, and pairs are gathered in a PairList so the index receives them all in one
 * batch.
 */
package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@SolmeRio.Doc}
 */
@ASolmeRioProcessor(description = "Synchronizes from a log entry index to an index mapping from revision ID to timestamps.")
public class RepositoryRevisionIndexSynchronizer extends RepositoryLogDeltaProcessorBase {

	/** The index for mapping revisions to timestamps. */
	@ASolmeRioFieldParameter(parameter = "revisions", attribute = "rw-index", description = "The index for mapping revisions to timestamps.")
	public RepositoryRevisionIndex revisionIndex;

	/** {@inheritDoc} */
	@Override
	public void processDelta(List<CommitDescriptor> commits, List<RepositoryLogEntry> logEntries) throws SolmeRioException {
		PairList<RevisionAndRepository, CommitDescriptor> values = new PairList<>();
		// Commits and log entries are paired by position, so both lists must have the same
		// length and order.
		for (int i = 0; i < logEntries.size(); i++) {
			// The loop runs over logEntries, so its length decides how many pairs are built.
			RepositoryLogEntry entry = logEntries.get(i);
			// The null check runs before getRevision is called on the entry.
			CCSMAssert.isNotNull(entry, "Entry missing from log entry, although key was present in the delta!");
			// The commit at the same position i is paired with this entry. If commits is shorter
			// than logEntries, get(i) throws IndexOutOfBoundsException. Commits past the length of
			// logEntries are never read.
			values.add(new RevisionAndRepository(entry.getRevision(), entry.getRepositoryIdentifier()),
					commits.get(i));
		}
		// The index is written once, only after every entry in the delta has been paired.
		revisionIndex.addValues(values);
	}
}
