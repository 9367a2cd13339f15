package org.solmerio.engine.index.repository.filesystem.svn;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Maps external ids to {@link ExternalRepositoryInfo} objects. */
public class SvnExternalIdToInfoMappingIndex extends
		SerializationBasedValueIndexBase<ExternalRepositoryInfo> {

	/** {@value} */
	public static final String INDEX_NAME = "svn-external-id-to-info-mapping";

	/** {@value} */
	private static final String CURRENT_REVISION_KEY = "###current_revision###";

	/** Constructor */
	public SvnExternalIdToInfoMappingIndex(IStore store) {
		super(store);
	}

	/** Stores the revision that the working copy is supposed to contain. */
	public void setWorkspaceTimestamp(long revision) throws StorageException {
		// This shares the store with the external-id mappings, so an external id equal to this key
		// would overwrite the stored revision.
		store.putWithString(CURRENT_REVISION_KEY,
				ByteArrayUtils.longToByteArray(revision));
	}

	/**
	 * Returns the timestamp of the working copy. Returns -1 if no timestamp
	 * exists.
	 */
	public long getWorkspaceTimestamp() throws StorageException {
		byte[] data = store.getWithString(CURRENT_REVISION_KEY);

		// -1 means no revision has ever been stored, for example in a freshly created index.
		if (data == null) {
			return -1;
		}

		// This is the inverse of longToByteArray, so the stored revision is returned unchanged.
		return ByteArrayUtils.byteArrayToLong(data);
	}
}
