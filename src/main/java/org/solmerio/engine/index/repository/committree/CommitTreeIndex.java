package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** An index for the commit tree. */
@Index(name = "(dynamic)", options = EStorageOption.COMPRESSED)
public class CommitTreeIndex extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/** Name of the index for external analyses. */
	public static final String EXTERNAL_ANALYSIS_INDEX_NAME = "external-analysis-commit-tree";

	/** The base name of the index. */
	public static final String BASE_NAME = "commit-tree";

	/** The key used for the commit tree of the raw entries */
	private static final byte[] COMMIT_TREE_KEY = StringUtils.stringToBytes("#-tree-#");

	/** The prefix of kept additional data. */
	private static final byte[] ADDITIONAL_DATA_PREFIX = StringUtils.stringToBytes("#-add-#");

	/** Constructor. */
	public CommitTreeIndex(IStore store) {
		super(store);
	}

	/** Returns the index name for a repository identifier. */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		return repositoryIdentifier + "-" + BASE_NAME;
	}

	/**
	 * Sets up the in-memory {@link CommitTree} from the information in the backing
	 * store. If no tree is stored, an empty tree is returned.
	 * 
	 * To persist any changes, the tree must be stored again.
	 */
	public CommitTree loadTree() throws StorageException {
		// A missing entry yields null here, which leads to a fresh empty tree.
		CommitTree commitTree = (CommitTree) StorageUtils.deserialize(store.get(COMMIT_TREE_KEY));

		if (commitTree == null) {
			commitTree = new CommitTree(this);
		} else {
			// The index is transient to the tree and must be set again so persist works.
			commitTree.initAfterDeserialization(this);
		}
		return commitTree;
	}

	/** Stores the changes of the given {@link CommitTree} to this store. */
	public void storeTree(CommitTree commitTree) throws StorageException {
		store.put(COMMIT_TREE_KEY, StorageUtils.serialize(commitTree));
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// The tree is loaded, changed in memory and written back; it takes effect only with this
		// persist.
		CommitTree commitTree = loadTree();
		commitTree.performRollback(timestampByBranch);
		commitTree.persist();
	}

	/**
	 * Stores additional data under the given key.
	 * 
	 * @param key   A unique key of the additional data.
	 * @param value The actual data object to be kept.
	 */
	public void storeAdditionalData(String key, Serializable value) throws StorageException {
		store.put(createAdditionalDataKey(key), StorageUtils.serialize(value));
	}

	/**
	 * Returns additional data, if previously stored.
	 * 
	 * @param key The unique additional data key.
	 */
	public Serializable getAdditionalData(String key) throws StorageException {
		return StorageUtils.deserialize(store.get(createAdditionalDataKey(key)));
	}

	/** Creates the store key for additional data. */
	private static byte[] createAdditionalDataKey(String key) {
		// The prefix keeps additional-data keys apart from the tree key, as long as no key yields
		// the tree key's bytes after the prefix.
		return ByteArrayUtils.concat(ADDITIONAL_DATA_PREFIX, StringUtils.stringToBytes(key));
	}

}
