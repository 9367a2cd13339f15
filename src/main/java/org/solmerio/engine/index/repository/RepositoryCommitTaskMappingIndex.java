package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This index provides a bidirectional mapping between Commit Tasks and commits.
 */
@Index(
		name = RepositoryCommitTaskMappingIndex.INDEX_NAME,
		options = { EStorageOption.NO_ROLLBACK })
public class RepositoryCommitTaskMappingIndex extends RepositoryCommitMappingIndexBase implements IProjectIndex {

	/** Index Name. */
	public static final String INDEX_NAME = "repository-commit-by-task";

	/** Constructor. */
	public RepositoryCommitTaskMappingIndex(IStore store) {
		super(store);
	}

	/** Returns list of commits for given task. */
	public List<CommitDescriptor> getCommitsForTask(String task) throws StorageException {
		// Null is mapped to an empty list so callers never receive null for an unknown task.
		return Optional.ofNullable(getCommitsForId(task)).orElse(CollectionUtils.emptyList());
	}

	/** Returns list of tasks for a given commit. */
	public List<String> getTasksForCommit(CommitDescriptor commit) throws StorageException {
		return Optional.ofNullable(getIdsForCommit(commit)).orElse(CollectionUtils.emptyList());
	}

	/** Returns list of tasks for all given commits. */
	public List<List<String>> getTasksForCommits(List<CommitDescriptor> commits) throws StorageException {
		// Inner lists for unknown commits may still be null; only a null outer list is replaced.
		return Optional.ofNullable(getIdsForCommits(commits)).orElse(CollectionUtils.emptyList());
	}
}
