package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Offers methods to ease the implementation of Delta Analysis Services. */
public abstract class DeltaAnalysisServiceBase extends TimeRangeResourceServiceBase {

	/**
	 * Determines the commits in which the given component (or one of its
	 * subcomponents) was changed, considering the paths in the branches of both
	 * the start and the end commit.
	 *
	 * @param startCommit
	 *            The start commit.
	 * @param endCommit
	 *            The end commit.
	 * @param uniformPath
	 *            The path of the component in the uniform path schema.
	 * @return A sorted list of distinct {@link CommitDescriptor}s in which the
	 *         given component (or one of its subcomponents) was changed.
	 */
	protected List<CommitDescriptor> getRelevantCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {
		// History is walked back from the end commit down to the start commit's timestamp.
		List<ParentedCommitDescriptor> commits = openCommitDescriptorIndex().getCommitHistory(endCommit,
				startCommit.getTimestamp());
		// Paths from both branches are used, so a component found under different paths at start
		// and end is still matched.
		Set<String> uniformPaths = resolveArchitecturePath(startCommit, endCommit, uniformPath);
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (String path : uniformPaths) {
			// Entries for one commit may be added once per path, so duplicates are possible here.
			logFileEntries.addAll(logFileIndex.getEntriesByCommitsAndPath(commits, path));
		}
		// Sorting then removing duplicates yields each commit once, in commit order.
		return logFileEntries.stream().map(CommitAssociatedObjectBase::getCommit).sorted().distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Returns the union of the architecture-free paths in the branches of the
	 * start and the end commit.
	 */
	private Set<String> resolveArchitecturePath(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {
		// The union removes paths present in both branches, so each path is queried only once.
		return CollectionUtils.unionSet(getArchitectureFreePathsInBranch(startCommit, uniformPath),
				getArchitectureFreePathsInBranch(endCommit, uniformPath));
	}

	/** Creates architecture-free path names in the given branch */
	private List<String> getArchitectureFreePathsInBranch(CommitDescriptor commit, String uniformPath)
			throws StorageException {
		// Paths are resolved as of the commit's timestamp on its own branch.
		return new ArrayList<>(ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath,
				getProjectStorageSystem(), HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())));
	}
}
