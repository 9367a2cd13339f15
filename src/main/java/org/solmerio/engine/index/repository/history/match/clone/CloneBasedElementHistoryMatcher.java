/*
 * Matches newly added code files to files from the previous revision by clone similarity.
 * setCloneIndex opens a transactional view of the previous raw clone index, and it turns matching
 * off when that index has no positive chunk length. For each added code path, match inserts the
 * file's tokens into the index and asks CloneMatcher for the best-covering other file. It then
 * rolls the store back so each file is judged against the old content alone. Unit counts from each
 * insertion go into a map that CloneMatcher also reads.
 */
package org.solmerio.engine.index.repository.history.match.clone;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.code_clones.index.CloneIndex;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.RawCloneIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.match.ElementHistoryMatcherBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.transaction.TransactionalStore;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/** A ElementHistoryMatcher based on content similarity (based on cloning information). */
@ASolmeRioProcessor(description = "A element history matcher using content similarity based on cloning information.")
public class CloneBasedElementHistoryMatcher extends ElementHistoryMatcherBase {

	/** Clone threshold to consider it as a copy operation. */
	private static final double CLONE_THRESHOLD_1 = 0.7;

	/** Clone threshold to accept in the destination of the copy operation. */
	private static final double CLONE_THRESHOLD_2 = 0.6;

	/** The timestamp of the revision currently analyzed. */
	@ASolmeRioFieldParameter(parameter = "timestamp", attribute = "value", description = "The timestamp of the revision currently processed.")
	public long timestamp;

	/** The input. */
	@ASolmeRioFieldParameter(parameter = "input", attribute = "ref", description = "The input this processor works on.")
	public ITokenResource input;

	/** The repository log index. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The index with the repository log entries.")
	public RepositoryLogIndex repositoryLogIndex;

	/**
	 * Filled by insertFileIntoCloneIndex and read by CloneMatcher through the same map instance.
	 * It is kept across calls to match.
	 */
	private final Map<String, Integer> fileSizeInUnits = new HashMap<>();
	private TransactionalStore transactionalCloneStore;
	private ICloneIndexStore cloneIndexStore;
	private CloneIndex cloneIndex;
	private PersistedOptions cloneIndexOptions;
	/**
	 * Set to false once in setCloneIndex, and never reset, when the index has no usable chunk
	 * length.
	 */
	private boolean notIntialRun = true;
	/**
	 * Rebuilt from input on each call to match and used to find the content of added paths.
	 */
	private Map<String, ITokenElement> tokenElementMap;

	/**
	 * Configure the clone chunks index used as a basis for change calucation.
	 */
	@ASolmeRioParameter(name = "clone-chunks", minOccurrences = 1, maxOccurrences = 1, description = "The connection to the clone chunks.")
	public void setCloneIndex(
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous revision of the raw clone index.") RawCloneIndex rawCloneIndex)
			throws StorageException {
		// Insertions go through this store so they can be discarded with rollback after each file.
		transactionalCloneStore = rawCloneIndex.makeTransactional();
		cloneIndexStore = rawCloneIndex.createCloneIndexStore();

		// A chunk length of zero or less makes match return no matches for the lifetime of this
		// processor.
		if (PersistedOptions.readChunkLength(cloneIndexStore) <= 0) {
			notIntialRun = false;
		}

		cloneIndexOptions = new PersistedOptions(cloneIndexStore);
		cloneIndex = new CloneIndex(cloneIndexStore, getLogger());
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ElementHistoryEntry> match(Set<String> addedPaths, Set<String> deletedPaths, long timestamp) {

		Map<String, ElementHistoryEntry> matches = new HashMap<>();

		// Returns an empty map, so the updater records every added path as a plain ADD.
		if (!notIntialRun) {
			return matches;
		}

		// Example with thresholds: an added file of 100 units, 75 of them cloned from file A,
		// gives coverage 0.75, which is above 0.7. A is then accepted only if more than 0.6 of A
		// is covered by the new file.
		CloneMatcher cloneMatcher = new CloneMatcher(cloneIndexStore, cloneIndexOptions, CLONE_THRESHOLD_1,
				CLONE_THRESHOLD_2, fileSizeInUnits, repositoryLogIndex);

		tokenElementMap = ResourceTraversalUtils.createUniformPathToElementMap(input, ITokenElement.class);

		try {
			// Only code paths are checked, and deleted paths play no part. findMatch gets the
			// timestamp field, not the timestamp argument.
			detectCopies(TokenElementIndexDeltaScope.reduceToCodePaths(addedPaths), cloneMatcher, matches);
		} catch (SolmeRioException e) {
			// When one file fails, for example because its content is missing, the remaining files
			// are skipped, but matches already found are still returned.
			getLogger().error(e.getMessage(), e);
		}
		return matches;
	}

	/** Detects copy operations using the given clone matcher. */
	private void detectCopies(Set<String> addedPaths, CloneMatcher cloneMatcher, Map<String, ElementHistoryEntry> matches)
			throws SolmeRioException {

		for (String addedPath : addedPaths) {
			try {
				insertFileIntoCloneIndex(addedPath);
				cloneMatcher.findMatch(addedPath, matches, timestamp);
			} finally {
				// Rolling back in finally removes the inserted file even after a failure, so later
				// files are never matched against another newly added file.
				transactionalCloneStore.rollback();
			}
		}
	}

	/** Inserts the file into the clone index. */
	private void insertFileIntoCloneIndex(String path) throws SolmeRioException {
		ITokenElement element = tokenElementMap.get(path);
		if (element == null) {
			// Without token content the file cannot be inserted, which ends detection for the
			// whole call.
			throw new SolmeRioException("Did not find content for: " + path + " at timestamp: " + timestamp);
		}

		// The unit count returned by the insertion becomes the file size that CloneMatcher divides
		// by when it computes coverage.
		fileSizeInUnits.put(path, cloneIndex.insertFile(element));

	}

}
