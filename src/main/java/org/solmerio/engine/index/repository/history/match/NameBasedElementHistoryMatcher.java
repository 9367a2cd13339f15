package org.solmerio.engine.index.repository.history.match;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndex;
import org.solmerio.engine.index.repository.history.match.name.PathEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Performs a name-based similarity matching. */
public class NameBasedElementHistoryMatcher implements IElementHistoryMatcher {

	/** Threshold used for check if two paths are clones. */
	private static final double CLONE_THRESHOLD = 0.5;

	/** Current commit. */
	private final ParentedCommitDescriptor commit;

	/** Name-based index. */
	private final PathByNameIndex pathIndex;

	/** The clones for the current versions. */
	private final CloneChunkByPathIndex byPathIndexHead;

	/** A previous version without the current commit included. */
	private final CloneChunkByPathIndex byPathIndexParent;

	/** Constructor. */
	public NameBasedElementHistoryMatcher(PathByNameIndex pathIndex,
			CloneChunkByPathIndex byPathIndexHead,
			CloneChunkByPathIndex byPathIndexParent,
			ParentedCommitDescriptor commit) {
		this.pathIndex = pathIndex;
		this.byPathIndexHead = byPathIndexHead;
		this.byPathIndexParent = byPathIndexParent;
		this.commit = commit;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ElementHistoryEntry> match(Set<String> addedPaths,
			Set<String> deletedPaths) throws StorageException {
		Map<String, ElementHistoryEntry> matches = new HashMap<String, ElementHistoryEntry>();

		// only fetch clones for code files to speed up the process
		List<String> addedPathsAsList = new ArrayList<>(reduceToCodePaths(addedPaths));

		List<String> addedNames = PathByNameIndex.extractNamesFromPaths(addedPathsAsList);
		List<PathEntry> pathEntries = pathIndex.getValues(addedNames);
		List<CloneChunkList> addedElementsChunks = byPathIndexHead.getChunksForElements(addedPathsAsList);

		for (int i = 0; i < addedNames.size(); i++) {
			PathEntry pathEntry = pathEntries.get(i);
			// Every added code path is expected to already have a name entry; a missing one fails
			// the assertion.
			CCSMAssert.isNotNull(pathEntry,
					"Path entry value was null for: " + addedNames.get(i));

			String addedPath = addedPathsAsList.get(i);
			// Candidates are ordered by path similarity, so the first one that passes the coverage
			// check wins.
			List<String> candidatePaths = getSortedCandidatePaths(addedPath, pathEntry, commit);

			performPairwiseComparisonWithOriginCandidates(addedPath,
					addedElementsChunks.get(i), candidatePaths, matches);
		}

		return matches;
	}

	/**
	 * Returns a sorted list of all possible origin candidate paths, based on
	 * the given added path.
	 * 
	 * @param filePath
	 *            The key for which all possible candidates should be found.
	 * @param pathEntry
	 *            The entry stored for the path name.
	 * @param commit
	 *            The current commit.
	 * @return Possible candidates for origin paths.
	 */
	private static List<String> getSortedCandidatePaths(String filePath,
			PathEntry pathEntry, CommitDescriptor commit) {
		List<String> candidates = new ArrayList<String>();
		for (String path : pathEntry.getAllPaths()) {
			Long deletedTimestamp = pathEntry.getDeletedTimestamp(path);
			// A candidate must differ from the added path, have been added before this commit, and
			// be either still alive or deleted by this very commit, which is the rename case.
			if (!path.equals(filePath)
					&& pathEntry.getAddedTimestamp(path) < commit
							.getTimestamp()
					&& (deletedTimestamp == null || deletedTimestamp == commit
							.getTimestamp())) {
				candidates.add(path);
			}
		}

		Collections.sort(candidates, new PathSimiliaritySorter(filePath));

		return candidates;
	}

	/** Sorts path based on the similarity of the paths as strings. */
	private static class PathSimiliaritySorter implements Comparator<String> {
		/** The splitted original path. */
		private final String[] splitPath;

		/** Constructor. */
		public PathSimiliaritySorter(String path) {
			this.splitPath = UniformPathUtils.splitPath(path);
		}

		/** {@inheritDoc} */
		@Override
		public int compare(String path1, String path2) {
			// Both paths are diffed by segment against the target, and fewer differing segments
			// sort first. For example, for a/b/X, a/c/X ranks ahead of d/e/f/X.
			Diff.Delta<String> delta1 = Diff.computeDelta(
					UniformPathUtils.splitPath(path1), splitPath);
			Diff.Delta<String> delta2 = Diff.computeDelta(
					UniformPathUtils.splitPath(path2), splitPath);

			return delta1.getSize() - delta2.getSize();
		}
	};

	/** Performs a pairwise comparison to the candidate origin paths. */
	private void performPairwiseComparisonWithOriginCandidates(
			String addedPath, CloneChunkList addedElementChunks,
			List<String> originCandidates,
			Map<String, ElementHistoryEntry> matches) throws StorageException {

		// This avoids an index lookup when there are no candidates.
		if (originCandidates.isEmpty()) {
			return;
		}

		List<CloneChunkList> oldElementsChunks = byPathIndexParent
				.getChunksForElements(originCandidates);

		for (int i = 0; i < originCandidates.size(); i++) {
			String originCandidate = originCandidates.get(i);
			CloneChunkList oldElementChunks = oldElementsChunks.get(i);

			// Coverage is positive only if both sides share at least 50% of their units. Old
			// chunks come from the parent state, new chunks from head.
			double coverage = CloneBasedElementHistoryMatcher.getMatchedCoverage(
					addedElementChunks, oldElementChunks,
					this.byPathIndexHead.getChunkLength(), CLONE_THRESHOLD);

			if (coverage > 0) {
				matches.put(addedPath, new ElementHistoryEntry(originCandidate,
						commit.getFirstParentCommit(), commit));
				break;
			}
		}
	}

	/** all paths that can be processed further */
	private static Set<String> reduceToCodePaths(Collection<String> paths) {
		Set<String> result = new HashSet<>();
		for (String path : paths) {
			ELanguage language = ELanguage.fromPath(path);
			if (language != null && language != ELanguage.TEXT
					&& language != ELanguage.LINE) {
				result.add(path);
			}
		}
		return result;
	}

}
