package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * This processor maintains the clone chunk index that is indexed by chunk hash. It creates a list of all files that
 * were either added, changed or deleted and retrieves respective clone chunks from clone chunk index indexed by path.
 * After that, the processor retrieves all clone chunk lists that have a hash of any of the previously collected clone
 * chunks. It then updates these clone chunk lists to contain only the current clone chunks.
 */
@ASolmeRioProcessor
public class CloneChunkIndexInverter extends ContentIndexInputProcessorBase {

	/** How many paths to process at maximum in one batch. */
	private static final int BATCH_SIZE = 500;

	/** This index is indexed by chunk hash. */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-hash", attribute = "rw-index")
	public CloneChunkByHashIndex byHashIndex;

	/** This index is indexed by path and contains new data. */
	private CloneChunkByPathIndex newByPathIndex;

	/** This index is indexed by path and contains old data. */
	private CloneChunkByPathIndex oldByPathIndex;

	/** The "clone-chunks-by-path" parameter. */
	@ASolmeRioParameter(name = "clone-chunks-by-path", minOccurrences = 1, maxOccurrences = 1)
	public void setCloneChunkByPathIndexes(
			@ASolmeRioAttribute(name = "r-index") CloneChunkByPathIndex newByPathIndex,
			@ASolmeRioAttribute(name = "r-prev-index") CloneChunkByPathIndex oldByPathIndex) {
		this.newByPathIndex = newByPathIndex;
		this.oldByPathIndex = oldByPathIndex;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> allPaths = new ArrayList<>();
		// Deleted paths are included so their stale chunks are removed from the by-hash lists; the
		// new index yields no chunks for them, so nothing is re-added.
		allPaths.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
		allPaths.addAll(contentDelta.getDeletedKeysAsStrings());

		// Batches bound memory per index read, e.g. 1200 paths run as slices of 500, 500 and 200.
		for (int i = 0; i < allPaths.size(); i += BATCH_SIZE) {
			processBatch(allPaths.subList(i, Math.min(i + BATCH_SIZE, allPaths.size())));
		}

		return null;
	}

	/** Processes a batch of paths. */
	private void processBatch(List<String> paths) throws StorageException {
		// Both lookups take the same path list; the change check treats the two results as
		// position-independent because it groups them by hash.
		List<CloneChunkList> oldChunks = oldByPathIndex.getChunksForElements(paths);
		List<CloneChunkList> newChunks = newByPathIndex.getChunksForElements(paths);

		Set<MD5Digest> changedHashes = determineChangedHashes(oldChunks, newChunks);
		// Fixes one order for the hashes so the i-th fetched chunk list and the final insert line
		// up with the i-th hash.
		List<MD5Digest> hashList = new ArrayList<>(changedHashes);
		List<CloneChunkList> chunkLists = byHashIndex.getChunksForHashes(hashList);

		Set<String> pathSet = new HashSet<>(paths);
		Map<MD5Digest, CloneChunkList> chunkListByHash = new HashMap<>();

		// Assumes getChunksForHashes returns one list per requested hash in request order,
		// including for hashes not yet stored.
		for (int i = 0; i < hashList.size(); i++) {
			CloneChunkList chunkList = chunkLists.get(i);
			chunkListByHash.put(hashList.get(i), chunkList);

			// remove all chunks with one of the requested paths
			chunkList.removeIf(chunk -> pathSet.contains(chunk.getOriginId()));
		}

		// add all chunks for the changed hashes
		for (List<CloneChunk> chunkList : newChunks) {
			for (CloneChunk chunk : chunkList) {
				if (changedHashes.contains(chunk.getChunkHash())) {
					// Mutates the same list objects held in chunkLists, so the insert below writes
					// the updated contents.
					chunkListByHash.get(chunk.getChunkHash()).add(chunk);
				}
			}
		}

		// Only hashes whose chunk set changed are rewritten; unchanged hashes keep their stored
		// lists.
		byHashIndex.insertChunksByHash(hashList, chunkLists);
	}

	/** Determines the hashes whose clone chunks differ between the old and new chunks. */
	private static Set<MD5Digest> determineChangedHashes(List<CloneChunkList> oldChunks,
			List<CloneChunkList> newChunks) {
		Map<MD5Digest, List<CloneChunk>> oldByHash = oldChunks.stream().flatMap(Collection::stream)
				.collect(Collectors.groupingBy(CloneChunk::getChunkHash));
		Map<MD5Digest, List<CloneChunk>> newByHash = newChunks.stream().flatMap(Collection::stream)
				.collect(Collectors.groupingBy(CloneChunk::getChunkHash));

		Set<MD5Digest> hashes = CollectionUtils.unionSet(oldByHash.keySet(), newByHash.keySet());
		// A hash counts as changed when its chunk multiset differs, including when it exists on
		// only one side.
		hashes.removeIf(hash -> areChunkListsEqual(oldByHash.get(hash), newByHash.get(hash)));

		return hashes;
	}

	/** Determines whether two chunk lists are equal. Independent of order. */
	private static boolean areChunkListsEqual(List<CloneChunk> oldChunks, List<CloneChunk> newChunks) {
		// A null list means the hash has no chunks on that side; two nulls count as equal.
		if (oldChunks == null) {
			return newChunks == null;
		}
		if (newChunks == null) {
			return false;
		}
		if (oldChunks.size() != newChunks.size()) {
			return false;
		}

		// Sorting mutates the grouped lists in place; they are only used for this comparison, so
		// order does not matter elsewhere.
		Collections.sort(oldChunks, CloneChunk.CHUNK_COMPARATOR);
		Collections.sort(newChunks, CloneChunk.CHUNK_COMPARATOR);

		for (int i = 0; i < oldChunks.size(); i++) {
			if (!oldChunks.get(i).equals(newChunks.get(i))) {
				return false;
			}
		}
		return true;
	}

}
