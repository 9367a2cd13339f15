package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;

/**
 * Base class for the services reporting analysis progress.
 */
public abstract class AnalysisProgressServiceBase extends SolmeRioServiceBase {

	/**
	 * Creates the descriptors for a projects analysis progress.
	 *
	 * @param progressIndex
	 *            index with the progress info
	 * @param logIndex
	 *            index with the log data
	 */
	protected List<AnalysisProgressDescriptor> createProgressDescriptors(AnalysisProgressIndex progressIndex,
			RepositoryLogIndex logIndex) throws StorageException {
		List<AnalysisProgressDescriptor> result = new ArrayList<>();
		for (RevisionAnalysisProgress progress : progressIndex.getProgress()) {
			// Commits on ignored branches are left out of the report entirely.
			if (Scheduler.isOnIgnoredBranch(progress.getCommit())) {
				continue;
			}
			RepositoryLogEntry logEntry = logIndex.getEntry(progress.getCommit());
			// A progress entry is only reported when the log also has an entry for the same
			// commit.
			if (logEntry == null) {
				// Progress without a matching log entry is not reported.
				continue;
			}
			result.add(new AnalysisProgressDescriptor(progress, logEntry));
		}
		return result;
	}
}
