/*
 * Keeps clone chunks in a store keyed by the raw bytes of each MD5 chunk hash, so every chunk
 * sharing a hash is fetched with one lookup. Writing takes parallel lists of hashes and chunk
 * lists, compresses each chunk list into one value and puts all pairs in a single store call.
 * Reading batches the key lookups and decompresses each value back into a CloneChunkList.
 */
package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * This index stores clone chunks grouped by their hash to allow fast clone
 * detection at arbitrary chunking scales (larger than the chunk size chosen for
 * storing).
 */
@Index(name = CloneChunkByHashIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CloneChunkByHashIndex extends CloneChunkIndexBase
		implements IProjectIndex {

	/** Index identifier */
	public static final String INDEX_NAME = "clone-chunks-by-hash";

	/** Constructor. */
	public CloneChunkByHashIndex(IStore store) {
		super(store);
	}

	/** Retrieve all chunks associated with the given hashes. */
	public List<CloneChunkList> getChunksForHashes(List<MD5Digest> hashes)
			throws StorageException {
		List<CloneChunkList> result = new ArrayList<>();
		List<byte[]> keys = CollectionUtils.map(hashes,
				ByteArrayWrapper::getBytes);

		List<byte[]> values = store.get(keys);
		// Values are matched to hashes by position, so the result holds one list per requested
		// hash, in input order.
		for (int i = 0; i < hashes.size(); i++) {
			if (values.get(i) == null) {
				// A hash with nothing stored yields an empty list rather than null.
				result.add(new CloneChunkList());
			} else {
				result.add(decompressChunks(values.get(i), null, hashes.get(i)));
			}
		}
		return result;
	}

	/** Stores the given chunks associated with the hashes. */
	public void insertChunksByHash(List<MD5Digest> hashes,
			List<? extends List<CloneChunk>> chunksByHash)
			throws StorageException {
		// Mismatched lengths would pair hashes with the wrong chunk lists, so this is checked
		// before anything is built.
		CCSMAssert.isTrue(hashes.size() == chunksByHash.size(),
				"Both input lists must have same length!");
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < hashes.size(); i++) {
			// Chunks are stored in CHUNK_COMPARATOR order, whatever order the caller supplied them
			// in.
			List<CloneChunk> sortedHashes = CollectionUtils
					.sort(chunksByHash.get(i), CloneChunk.CHUNK_COMPARATOR);
			keysValues.add(hashes.get(i).getBytes(),
					compressChunks(sortedHashes, true, false));
		}
		store.put(keysValues);
	}
}
