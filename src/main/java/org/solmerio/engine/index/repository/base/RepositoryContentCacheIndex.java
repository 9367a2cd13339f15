package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for caching content of VCS files per revision.
 */
@Index(name = RepositoryContentCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class RepositoryContentCacheIndex extends IndexBase implements IGlobalIndex {

	/** Separator between revision and uniform path in the key. */
	private static final String SEPERATOR = "#-#";

	/** Name of the index */
	public static final String INDEX_NAME = "repository-content-cache";

	/** Constructor. */
	public RepositoryContentCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the content of a list of files within a provided revision.
	 */
	public List<byte[]> getContent(String revisionIdentifier, List<String> uniformPaths)
			throws StorageException {
		// Keys are built in the same order as uniformPaths, one per path.
		List<byte[]> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(revisionIdentifier, uniformPath));
		}
		return store.get(keys);
	}

	private static byte[] makeKey(String revisionIdentifier, String uniformPath) {
		// Revision "abc" and path "src/A.java" give the key "abc#-#src/A.java". Lookups and
		// caching must share this format or reads miss the stored content.
		return StringUtils.stringToBytes(revisionIdentifier + SEPERATOR + uniformPath);
	}

	/** Caches contents for each corresponding uniform path in the VCS. */
	public void cacheContent(PairList<String, byte[]> contentToCache, String revisionIdentifier)
			throws StorageException {
		PairList<byte[], byte[]> valuesToStore = new PairList<>(contentToCache.size());
		for (Pair<String, byte[]> pair : contentToCache) {
			// Every entry is keyed with the same revision, so one call caches content for a single
			// revision only.
			valuesToStore.add(makeKey(revisionIdentifier, pair.getFirst()), pair.getSecond());
		}
		store.put(valuesToStore);
	}

}
