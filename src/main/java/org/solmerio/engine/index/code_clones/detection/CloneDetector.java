package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Class to facilitate the use of the indexes to obtain clone classes. If
 * chunking is required, this has to be done before this index with the same
 * chunk size is provided.
 */
public class CloneDetector {
	/** The index for getting chunks for element paths. */
	private final CloneChunkByPathIndex byPathIndex;

	/** The index for getting chunks for hashes. */
	private final CloneChunkByHashIndex byHashIndex;

	/** The used chunk length. */
	private final int chunkLength;

	/** Constructor. */
	public CloneDetector(CloneChunkByPathIndex byPathIndex, CloneChunkByHashIndex byHashIndex) throws StorageException {
		// The chunk length is read once here, so both indexes must be built with that same chunk
		// size.
		this.byPathIndex = byPathIndex;
		this.byHashIndex = byHashIndex;
		this.chunkLength = byPathIndex.getChunkLength();
	}

	/**
	 * Reports clones whose elements are in uniformPaths to reporter using the
	 * given minimum clone length.
	 */
	public void reportClones(List<String> uniformPaths, ICloneClassReporter reporter, int minLength,
			boolean allowGaps)
			throws StorageException, SolmeRioException {
		List<CloneChunkList> chunksByUniformPath = this.byPathIndex.getChunksForElements(uniformPaths);

		if (allowGaps) {
			// Gapped detection works per path; ungapped detection uses all paths in one search.
			detectGappedClones(uniformPaths, reporter, minLength, chunksByUniformPath);
		} else {
			detectUngappedClones(uniformPaths, reporter, minLength, chunksByUniformPath);
		}
	}

	/**
	 * Detects ungapped clones.
	 * 
	 * @param reporter
	 *            The reporter to report the clones to.
	 * @param chunksByUniformPath
	 *            A list of lists where the i-th list corresponds to a uniform path
	 */
	private void detectUngappedClones(List<String> uniformPaths, ICloneClassReporter reporter, int minLength,
			List<CloneChunkList> chunksByUniformPath) throws StorageException, SolmeRioException {

		// we collect all hashes
		Set<MD5Digest> allHashes = new HashSet<>();
		// Hashes are pooled across all paths so each hash is looked up once.
		for (CloneChunkList list : chunksByUniformPath) {
			allHashes.addAll(list.getIncludedHashes());
		}

		// we get all other chunks for all the hashes
		List<CloneChunk> matchingChunks = byHashIndex.getChunksForHashes(new ArrayList<>(allHashes)).stream()
				// discard hashes with just one chunk
				.filter(list -> list.size() > 1)
				// flat map to one list of chunks
				.flatMap(List<CloneChunk>::stream).collect(Collectors.toList());

		// Only hashes with at least two chunks can form a clone, so single chunks are dropped
		// before the search.
		new CloneIndexCloneSearcher(new HashSet<>(uniformPaths), reporter, minLength, matchingChunks, chunkLength)
				.reportClones();
	}

	/**
	 * Detects gapped clones.
	 *
	 * @param reporter
	 *            The reporter to report the clones to.
	 * @param chunksByUniformPath
	 *            A list of lists where the i-th list corresponds to a uniform path
	 */
	private void detectGappedClones(List<String> uniformPaths, ICloneClassReporter reporter, int minLength,
			List<CloneChunkList> chunksByUniformPath) throws StorageException, SolmeRioException {
		// Relies on chunksByUniformPath having one entry per path in the same order as
		// uniformPaths.
		for (int i = 0; i < uniformPaths.size(); i++) {
			CloneChunkList chunks = chunksByUniformPath.get(i);
			if (CollectionUtils.isNullOrEmpty(chunks)) {
				// nothing to do
				continue;
			}

			// Builds, per unit index of this path, the sorted list of all chunks sharing that
			// chunk's hash.
			List<CloneChunkList> orderedChunks = obtainOrderedChunks(byHashIndex, chunks);
			if (CollectionUtils.isNullOrEmpty(orderedChunks)) {
				continue;
			}

			new CloneIndexGappedCloneSearcher(uniformPaths.get(i), reporter, minLength, orderedChunks,
					chunkLength).reportClones();
		}
	}

	/**
	 * Obtains a list of lists for the given chunkList where the list with index j contains a list of ordered
	 * chunks with the same hash as the j-th chunk.
	 */
	private static List<CloneChunkList> obtainOrderedChunks(CloneChunkByHashIndex byHashIndex,
			CloneChunkList originalChunks) throws StorageException {
		// we collect the necessary chunks
		ListMap<MD5Digest, CloneChunk> clonedChunksByHash = getClonedChunksByHash(byHashIndex, originalChunks);
		Map<MD5Digest, CloneChunkList> chunkListByHash = new HashMap<>();

		// we construct the result
		List<CloneChunkList> orderedChunks = new ArrayList<>();
		for (CloneChunk chunk : originalChunks) {
			int index = chunk.getFirstUnitIndex();
			// Pads with empty lists so the slot at the chunk's first unit index exists; indices
			// with no chunk stay empty. For example, a first chunk at index 3 adds four lists.
			while (index >= orderedChunks.size()) {
				orderedChunks.add(new CloneChunkList());
			}

			CloneChunkList sortedChunkList = getSortedChunkListForHash(chunk.getChunkHash(), clonedChunksByHash,
					chunkListByHash);
			// A null or empty list means the hash occurs only once and cannot be cloned, so the
			// slot stays empty.
			if (CollectionUtils.isNullOrEmpty(sortedChunkList)) {
				continue;
			}
			orderedChunks.set(index, sortedChunkList);
		}

		return orderedChunks;
	}

	/** Returns the list of sorted chunks for the given hash. */
	private static CloneChunkList getSortedChunkListForHash(MD5Digest chunkHash,
			ListMap<MD5Digest, CloneChunk> clonedChunksByHash,
			Map<MD5Digest, CloneChunkList> chunkListCache) {

		// Cached per hash, so chunks with repeated hashes share one sorted list instance.
		CloneChunkList result = chunkListCache.get(chunkHash);
		if (result == null) {
			List<CloneChunk> chunks = clonedChunksByHash.getCollection(chunkHash);
			if (chunks == null) {
				return null;
			}
			result = new CloneChunkList();
			// we do not add duplicates
			if (chunks.size() >= 2) {
				result.addAll(chunks);
				Collections.sort(result, CloneChunk.CHUNK_COMPARATOR);
			}
			chunkListCache.put(chunkHash, result);
		}
		return result;
	}

	/** Gets a map containing the required chunks for the given chunk list. */
	private static ListMap<MD5Digest, CloneChunk> getClonedChunksByHash(CloneChunkByHashIndex byHashIndex,
																		CloneChunkList originChunks)
			throws StorageException {

		// Copied into a list to fix an order, because the index results are matched to hashes by
		// position.
		List<MD5Digest> orderedChunkHashes = new ArrayList<>(originChunks.getIncludedHashes());
		ListMap<MD5Digest, CloneChunk> chunksByHash = new ListMap<>();

		List<CloneChunkList> cloneChunkListsForHashes = byHashIndex.getChunksForHashes(orderedChunkHashes);

		for (int i = 0; i < orderedChunkHashes.size(); i++) {
			CloneChunkList chunkList = cloneChunkListsForHashes.get(i);
			// Every hash comes from stored chunks, so an empty result means the indexes disagree.
			if (chunkList.isEmpty()) {
				throw new StorageException(
						"Inconsistent database: No chunks returned for hash " + orderedChunkHashes.get(i));
			}

			// Hashes seen only once are left out of the map, which makes the later lookup return
			// null.
			if (chunkList.size() != 1) {
				for (CloneChunk chunk : chunkList) {
					chunksByHash.add(chunk.getChunkHash(), chunk);
				}
			}
		}

		return chunksByHash;
	}
}
