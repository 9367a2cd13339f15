/*
 * Turns a batch of repository change entries into log/file entries, each holding the change
 * timestamp, the uniform path and a deleted flag. It then writes them to the configured log/file
 * index in one call. The processor has no result to hand on, so it returns null.
 */
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;

/**
 * {@SolmeRio.Doc}
 */
@ASolmeRioProcessor(description = "Updates a repository log file index with new changes.")
public class RepositoryLogFileSynchronizer extends RepositoryChangesProcessorBase<Object> {

	/** The index storing repository log/file relations. */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index", description = "The index storing repository log/file relations.")
	public RepositoryLogFileIndex logFileIndex;

	/** {@inheritDoc} */
	@Override
	protected Object processChangedEntries(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			// Only DELETE marks an entry as deleted; every other change type is recorded as not
			// deleted.
			boolean deleted = entry.getChangeType() == ERepositoryChangeType.DELETE;
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(entry.getTimestamp(), getUniformPath(entry),
					deleted));
		}
		// All entries go to the index in a single insert after the loop; an empty batch still
		// calls insertEntries, with an empty list.
		logFileIndex.insertEntries(repositoryLogFileEntries);
		return null;
	}
}
