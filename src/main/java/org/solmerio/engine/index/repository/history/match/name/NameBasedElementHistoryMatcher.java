package org.solmerio.engine.index.repository.history.match.name;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.engine.code_clones.index.CloneIndex;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.code_clones.index.store.mem.InMemoryCloneIndexStore;
import org.solmerio.engine.code_clones.normalization.provider.IUnitProvider;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.match.ElementHistoryMatcherBase;
import org.solmerio.engine.index.repository.history.match.clone.CloneMatcher;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** A element history matcher using name similarity */
@ASolmeRioProcessor(description = "A element history matcher using name similarity.")
public class NameBasedElementHistoryMatcher extends
		ElementHistoryMatcherBase {

	/** Threshold used for the first similarity check. */
	private static final double CLONE_THRESHOLD_1 = 0.5;
	/** Threshold used for the second similarity check. */
	private static final double CLONE_THRESHOLD_2 = 0.5;

	/** The default chunk length used in the clone detection. */
	private static final int DEFAULT_CHUNK_LENGTH = 5;

	/** Reference to the timestamp parameter. */
	@ASolmeRioFieldParameter(parameter = "timestamp", attribute = "value", description = "The timestamp"
			+ " of the revision currently processed.")
	public long timestamp;

	/** Reference to the path by name index */
	@ASolmeRioFieldParameter(parameter = "paths-by-name", attribute = "r-index", description = "Reference"
			+ " to the path index.")
	public PathByNameIndex pathIndex;

	/** The normalization used by the clone detection. */
	@ASolmeRioFieldParameter(parameter = "normalization", attribute = "ref", description = "Sets the normalization"
			+ " used. This should be a token-based normalization.")
	public IUnitProvider<ITokenResource, Unit> tokenBasedNormalization;

	/** The size of the files in units. */
	private final Map<String, Integer> fileSizeInUnits = new HashMap<>();
	/**
	 * Index with token element resources. This contains all token element
	 * changed in the current timestamp
	 */
	private TokenElementIndex tokenIndexHead;
	/**
	 * Index with token elements, containing the state of the repository at the
	 * previous timestamp (so the version before {@link #tokenIndexHead}).
	 */
	private TokenElementIndex tokenIndexPrevious;

	/** The repository log index */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The index"
			+ " with the repository log entries.")
	public RepositoryLogIndex repositoryLogIndex;

	/** Sets the token element indices of the current and the previous timestamp. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index providing"
			+ " the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex tokenIndexHead,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index at previous timestamp.") TokenElementIndex tokenIndexPrevious) {
		// Both indices are needed: the added file is read from the head index and each origin
		// candidate from the previous one.
		this.tokenIndexHead = tokenIndexHead;
		this.tokenIndexPrevious = tokenIndexPrevious;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ElementHistoryEntry> match(Set<String> addedPaths,
			Set<String> deletedPaths, long timestamp) throws StorageException {
		Map<String, ElementHistoryEntry> matches = new HashMap<>();

		// The list order matters: addedNames and pathEntries are looked up by the same index i, so
		// all three lists must stay aligned element for element.
		List<String> addedPathsAsList = new ArrayList<>(
				TokenElementIndexDeltaScope.reduceToCodePaths(addedPaths));
		List<String> addedNames = PathByNameIndex
				.extractNamesFromPaths(addedPathsAsList);
		// One entry per added name is expected; a name with no entry trips the assertion below,
		// which relies on the updater having already run for this timestamp.
		List<PathEntry> pathEntries = pathIndex.getValues(addedNames);

		for (int i = 0; i < addedNames.size(); i++) {
			PathEntry pathEntry = pathEntries.get(i);
			String addedPath = addedPathsAsList.get(i);

			CCSMAssert.isNotNull(pathEntry, "Path entry value was null for: "
					+ addedNames.get(i));
			// A failure for one added path is logged and skipped, so the remaining added paths are
			// still matched.
			try {
				performPairwiseComparisonWithOriginCandidates(addedPath,
						getSortedCandidatePaths(addedPath, pathEntry), matches);
			} catch (SolmeRioException e) {
				e.printStackTrace();
				getLogger().error(e.getMessage(), e);
			}
		}
		return matches;
	}

	/**
	 * Performs the clone detection with all candidates tracking what was the
	 * origin file
	 */
	private void performPairwiseComparisonWithOriginCandidates(
			String addedPath, List<String> originCandidates,
			Map<String, ElementHistoryEntry> matches) throws SolmeRioException {
		// Candidates are tried in order of path similarity and the loop stops at the first match,
		// so a closer path wins over a farther one with equal clone similarity.
		for (String originCandidate : originCandidates) {
			// A fresh in-memory index per pair keeps units of other candidates from producing
			// clone matches for this pair.
			CloneMatcher cloneProcessor = buildInMemoryCloneIndexForPair(
					addedPath, originCandidate);

			boolean foundMatch = cloneProcessor.findMatch(addedPath, matches, timestamp);
			if (foundMatch) {
				return;
			}
		}
	}

	/** Checks the timestamps of the paths in the entry and returns a list with paths
	 * which are existed in this candidate */
	private List<String> getSortedCandidatePaths(String filePath, PathEntry pathEntry) {
		List<String> candidates = new ArrayList<>();

		// A path qualifies only if it differs from the added path, was added strictly before this
		// timestamp, and is either still present or was deleted in this very timestamp, which is
		// the usual shape of a move or rename.
		for (String path : pathEntry.getAllPaths()) {
			Long deletedTimestamp = pathEntry.getDeletedTimestamp(path);

			// if not the same path, was added in previous timestamp and not
			// deleted in a previous timestamp
			// then it is an origin candidate
			if (path.equals(filePath)
					|| pathEntry.getAddedTimestamp(path) >= timestamp) {
				continue;
			}

			if (deletedTimestamp == null
					|| deletedTimestamp.longValue() == timestamp) {
				candidates.add(path);
			}
		}

		// Sorting by path distance gives the first try to the candidate with the fewest differing
		// path segments.
		Collections.sort(candidates, new PathSimiliaritySorter(filePath));
		return candidates;
	}

	/**
	 * Based on the given file paths, builds an in-memory clone index and returns a composed processor 
	 * that also handles record keeping.
	 */
	private CloneMatcher buildInMemoryCloneIndexForPair(String addedPath,
			String existingPath) throws SolmeRioException {
		InMemoryCloneIndexStore inMemoryCloneIndex = new InMemoryCloneIndexStore();
		PersistedOptions options = setOptions(inMemoryCloneIndex);
		insertFilesIntoCloneIndex(addedPath, existingPath, new CloneIndex(inMemoryCloneIndex, getLogger()));
		return new CloneMatcher(inMemoryCloneIndex, options, CLONE_THRESHOLD_1, CLONE_THRESHOLD_2, fileSizeInUnits, repositoryLogIndex);
	}

	/** Inserts the files from the given paths into the clone index */
	private void insertFilesIntoCloneIndex(String addedPath,
			String existingPath, CloneIndex cloneIndex) throws SolmeRioException {
		// The added file is read from the head index; its unit count is kept in fileSizeInUnits so
		// the matcher can relate clone size to file size.
		TokenElementInfo elementInfo = (TokenElementInfo) tokenIndexHead
				.getValue(addedPath);
		int units = cloneIndex
				.insertFile(new TokenElementIndexDeltaScope.IndexTokenElement(
						elementInfo));
		fileSizeInUnits.put(addedPath, units);

		// The existing file must be present in the previous index, because candidates were added
		// before this timestamp.
		TokenElementInfo elementInfo2 = (TokenElementInfo) tokenIndexPrevious
				.getValue(existingPath);
		CCSMAssert.isTrue(elementInfo2 != null,
				"Did not find the existing element");
		int units2 = cloneIndex
				.insertFile(new TokenElementIndexDeltaScope.IndexTokenElement(
						elementInfo2));
		fileSizeInUnits.put(existingPath, units2);
	}

	/**
	 * Creates the persisted options for the given store and sets the
	 * normalization and the chunk length for the clone index.
	 */
	private PersistedOptions setOptions(ICloneIndexStore store)
			throws StorageException {
		PersistedOptions options = new PersistedOptions(store);

		// The same normalization is registered for every language so that either file is
		// normalized whatever its language.
		for (ELanguage language : ELanguage.values()) {
			PersistedOptions.setNormalization(store, language,
					tokenBasedNormalization);
		}

		PersistedOptions.setChunkLength(store, DEFAULT_CHUNK_LENGTH);
		return options;
	}

	/**
	 * Used to sort paths based on how similar the given paths are to the path
	 * given in the constructor
	 */
	private static class PathSimiliaritySorter implements Comparator<String> {

		private final String[] splittedPath;

		/** Instantiate the sorter with the path */
		public PathSimiliaritySorter(String path) {
			this.splittedPath = UniformPathUtils.splitPath(path);
		}

		/** Compares two paths based on the distance to the given one in the constructor */
		@Override
		public int compare(String path1, String path2) {
			Diff.Delta<String> delta1 = Diff.computeDelta(
					UniformPathUtils.splitPath(path1), splittedPath);
			Diff.Delta<String> delta2 = Diff.computeDelta(
					UniformPathUtils.splitPath(path2), splittedPath);
			// Ordering is by edit distance of path segments, smaller first; for a/b/X with
			// candidates a/b/X2 and c/d/X2, the first differs in fewer segments and sorts earlier.
			return delta1.getSize() - delta2.getSize();
		}

	}

}
