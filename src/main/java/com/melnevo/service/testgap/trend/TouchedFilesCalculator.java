package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains the logic for finding touched files in the source branch and the newly covered methods for a coverage
 * import.
 */
class TouchedFilesCalculator {

	/**
	 * Queried only for coverage commits.
	 */
	private final NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;
	private final RepositoryLogFileIndex logFileIndex;
	/**
	 * Narrows the newly covered methods to these test partitions.
	 */
	private final List<String> partitions;
	/**
	 * Empty for architecture requests, where every file touched in a commit is returned.
	 */
	private final String sourcePathPrefix;

	public TouchedFilesCalculator(NewlyCoveredMethodsIndex newlyCoveredMethodsIndex,
			RepositoryLogFileIndex logFileIndex, List<String> partitions, String sourcePathPrefix) {
		this.newlyCoveredMethodsIndex = newlyCoveredMethodsIndex;
		this.logFileIndex = logFileIndex;
		this.partitions = partitions;
		this.sourcePathPrefix = sourcePathPrefix;
	}

	/** Returns a list of touched files in the code commit {@code commit}. */
	public List<String> calculateTouchedFilesForCodeCommit(CommitDescriptor commit) throws StorageException {
		// Only files under sourcePathPrefix are returned.
		List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommitAndPath(commit, sourcePathPrefix);

		return CollectionUtils.map(logFileEntries, RepositoryLogFileEntry::getUniformPath);
	}

	/**
	 * Returns a set of methods that have newly changed their coverage state captured in the commit {@code commit}.
	 */
	public Set<MethodLocation> calculateNewlyCoveredMethodsForCoverageCommit(CommitDescriptor commit)
			throws StorageException {
		// Only methods covered for the first time in this commit are returned, not all methods
		// that were covered.
		return newlyCoveredMethodsIndex.getNewlyCoveredMethodLocations(commit, partitions);
	}
}
