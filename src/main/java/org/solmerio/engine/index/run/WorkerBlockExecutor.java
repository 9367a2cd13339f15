package org.solmerio.engine.index.run;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.driver.util.PropertyUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Block executor, which resolves project name, commit hash and deltas based on a
 * {@link JobDescriptor}.
 * 
 */
/* package */class WorkerBlockExecutor extends IndexAwareBlockExecutorBase {

	/** The job for which this block will be executed. */
	private final JobDescriptor job;

	/** The temp dir used by the block. */
	private final File tempDir;

	/** The delta index used to resolve the deltas of the job. */
	private final DeltaIndex deltaIndex;

	/** Constructor. */
	public WorkerBlockExecutor(JobDescriptor job, String triggerDescriptor, File tempDir, DeltaIndex deltaIndex,
			SchemaAwareStorageSystem projectStorageSystem) throws IOException, StorageException {
		// The descriptor is split into lines and parsed as properties before any field is set, and
		// job, tempDir and deltaIndex are assigned only after super returns.
		super(job.getTriggerName(), triggerDescriptor, job.getProjectName(),
				PropertyUtils.parseCqProperties(StringUtils.splitLinesAsList(triggerDescriptor)));

		this.job = job;
		this.tempDir = tempDir;
		this.deltaIndex = deltaIndex;

		// the commit is resolved against the given project storage system
		setCommit(resolveExecutionCommit(job, projectStorageSystem));
		setExecutionHints(job.getExecutionHints());
	}

	/** Returns the commit for job execution, verified against the CommitIndex. */
	private static CommitDescriptor resolveExecutionCommit(JobDescriptor job,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// A job without a scheduling commit leads to a null commit being passed to setCommit.
		CommitDescriptor commit = job.getSchedulingCommit();
		if (commit == null) {
			return null;
		}

		// The descriptor stored in the commit index is preferred. If the index has no entry, the
		// job's own commit is used unverified.
		ParentedCommitDescriptor verifiedCommit = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null).getCommit(commit);
		if (verifiedCommit != null) {
			return verifiedCommit;
		}

		return commit;
	}

	/** {@inheritDoc} */
	@Override
	protected KeyDelta getDeltaForIndex(String indexName) throws StorageException {
		// Without input deltas the delta index is not queried at all.
		List<String> deltaIds = job.getInputDeltaNamesForStore(indexName);
		if (deltaIds.isEmpty()) {
			return KeyDelta.EMPTY;
		}

		List<KeyDelta> storedDeltas = deltaIndex.getValues(deltaIds);
		// A null value indicates that we use an ID that was never in the store
		// or it has been removed -> fail
		for (int i = 0; i < storedDeltas.size(); i++) {
			if (storedDeltas.get(i) == null) {
				// Position i names the missing ID, which relies on getValues returning values in
				// the order of deltaIds.
				throw new AssertionError("The delta for " + indexName + " with ID " + deltaIds.get(i)
						+ " was not found in the store! (" + System.currentTimeMillis() + ")");
			}
		}

		// A single delta is returned as it is, which skips the merge.
		if (storedDeltas.size() == 1) {
			return storedDeltas.get(0);
		}

		return KeyDelta.mergeDeltas(storedDeltas);
	}

	/** {@inheritDoc} */
	@Override
	protected File getTempDir() {
		return tempDir;
	}

	/** {@inheritDoc} */
	@Override
	protected String getProjectName() {
		return job.getProjectName();
	}

}
