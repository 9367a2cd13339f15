/*
 * Stores clone chunks under two kinds of keys: each MD5 chunk hash maps to the chunks of every
 * origin sharing that hash, and each origin ID maps to that origin's own chunks. Inserting merges
 * new chunks into the stored per-hash lists and writes those lists plus the origin entry in one
 * put. Removing an origin reads its entry, strips its chunks from each affected hash list, deletes
 * lists left empty and rewrites the rest. Lookups decode stored values by origin or by a set of
 * hashes.
 */
package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.code_clones.index.Chunk;
import org.solmerio.engine.code_clones.index.store.adapt.CloneIndexStoreAdapterBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Clone index store adapter that stores chunk lists directly under their hash
 * and under their origin ID.
 */
public class DirectLookupCloneIndexStoreAdapter extends CloneIndexStoreAdapterBase {

	/** Prefixes origin ids */
	public static final String ORIGIN_PREFIX = "f";

	/** Prefixes chunk hashes */
	private static final byte HASH_PREFIX = 'h';

	/** Constructor */
	public DirectLookupCloneIndexStoreAdapter(IStore store) {
		super(store);
	}

	/** Inserts the given chunks, which all share the same origin. */
	public void batchInsertChunks(List<Chunk> chunks) throws StorageException {
		// The early return also guards the read of the first element below.
		if (chunks.isEmpty()) {
			return;
		}

		// Existing lists are loaded first so that writing a hash key keeps the chunks other
		// origins already stored there.
		ListMap<MD5Digest, Chunk> storedChunks = loadChunkLists(chunks);
		for (Chunk chunk : chunks) {
			storedChunks.add(chunk.getChunkHash(), chunk);
		}

		PairList<byte[], byte[]> batchData = createChunkListPersistenceData(
				storedChunks);

		// The origin is taken from the first chunk, which is why all chunks must share it.
		String originId = chunks.get(0).getOriginId();
		batchData.add(toOriginKey(originId),
				compressChunks(chunks, false, true));

		store.put(batchData);
	}

	/**
	 * Loads the stored chunk lists for the hashes of the given chunks.
	 */
	private ListMap<MD5Digest, Chunk> loadChunkLists(Collection<Chunk> chunks)
			throws StorageException {

		// Duplicate hashes collapse here so each key is fetched once; for example, three chunks
		// with two distinct hashes give two keys.
		Set<MD5Digest> hashes = new HashSet<>();
		for (Chunk chunk : chunks) {
			hashes.add(chunk.getChunkHash());
		}

		// A fixed ordering lets the i-th returned value be paired with the i-th hash; a null value
		// means nothing is stored for that hash.
		List<MD5Digest> orderedHashes = new ArrayList<>(hashes);
		List<byte[]> values = store.get(toHashKeys(orderedHashes));

		ListMap<MD5Digest, Chunk> storedChunks = new ListMap<>();
		for (int i = 0; i < values.size(); i++) {
			byte[] value = values.get(i);
			if (value != null) {
				MD5Digest hash = orderedHashes.get(i);
				storedChunks.addAll(hash, decompressChunks(value, null, hash));
			}
		}

		return storedChunks;
	}

	/** Converts chunk hashes to concrete keys. */
	private static List<byte[]> toHashKeys(Collection<MD5Digest> hashes) {
		List<byte[]> keys = new ArrayList<>();
		for (MD5Digest hash : hashes) {
			keys.add(toHashKey(hash));
		}
		return keys;
	}

	/** Converts a chunk hash to a concrete key. */
	private static byte[] toHashKey(MD5Digest hash) {
		// The key is 17 bytes: the prefix byte followed by the 16 digest bytes.
		byte[] result = new byte[17];
		result[0] = HASH_PREFIX;
		System.arraycopy(hash.getBytes(), 0, result, 1, 16);
		return result;
	}

	/** Converts an origin ID to a concrete key. */
	private static byte[] toOriginKey(String originId) {
		return StringUtils.stringToBytes(ORIGIN_PREFIX + originId);
	}

	/** Creates persistence data for given list of chunks. */
	private PairList<byte[], byte[]> createChunkListPersistenceData(
			ListMap<MD5Digest, Chunk> storedChunks) throws StorageException {

		PairList<byte[], byte[]> batchData = new PairList<>();
		for (MD5Digest hash : storedChunks.getKeys()) {
			byte[] value = compressChunks(storedChunks.getCollection(hash), true,
					false);
			batchData.add(toHashKey(hash), value);
		}
		return batchData;
	}

	/** {@inheritDoc} */
	@Override
	public void removeChunks(String originId) throws StorageException {
		byte[] key = toOriginKey(originId);
		byte[] value = store.get(key);
		// The origin key is removed even when nothing was stored, in which case there is nothing
		// more to clean up.
		store.remove(key);
		if (value == null) {
			return;
		}

		List<Chunk> chunks = decompressChunks(value, originId, null);

		ListMap<MD5Digest, Chunk> storedChunks = loadChunkLists(chunks);
		ListMap<MD5Digest, Chunk> filteredChunks = new ListMap<>();
		for (MD5Digest hash : storedChunks.getKeys()) {
			for (Chunk chunk : storedChunks.getCollection(hash)) {
				// Only chunks from other origins survive into the rewritten lists.
				if (!originId.equals(chunk.getOriginId())) {
					filteredChunks.add(hash, chunk);
				}
			}
		}

		// Hashes whose lists held only this origin's chunks drop out of the filtered map; for
		// example, with stored hashes A and B where A held only this origin's chunks, A is deleted
		// and B is rewritten.
		Set<MD5Digest> deletedKeys = new HashSet<>(storedChunks.getKeys());
		deletedKeys.removeAll(filteredChunks.getKeys());
		store.remove(toHashKeys(deletedKeys));

		store.put(createChunkListPersistenceData(filteredChunks));
	}

	/** {@inheritDoc} */
	@Override
	public List<Chunk> getChunksByOrigin(String originId)
			throws StorageException {
		byte[] value = store.get(toOriginKey(originId));
		if (value == null) {
			// Null, not an empty list, signals that no entry exists for the origin.
			return null;
		}

		return decompressChunks(value, originId, null);
	}

	/** Returns all chunks stored for the given hashes. */
	public UnmodifiableList<Chunk> getChunksByHashes(
			Set<MD5Digest> chunkHashes) throws StorageException {
		List<Chunk> result = new ArrayList<>();
		// Copying the set into a list fixes the order used to pair keys with returned values.
		List<MD5Digest> orderedHashes = new ArrayList<>(chunkHashes);
		List<byte[]> values = store.get(toHashKeys(orderedHashes));

		for (int i = 0; i < orderedHashes.size(); i++) {
			byte[] value = values.get(i);
			if (value != null) {
				result.addAll(
						decompressChunks(value, null, orderedHashes.get(i)));
			}
		}

		// The result is handed out read-only.
		return CollectionUtils.asUnmodifiable(result);
	}
}
