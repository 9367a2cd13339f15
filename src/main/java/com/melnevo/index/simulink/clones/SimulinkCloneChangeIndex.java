package com.melnevo.index.simulink.clones;

import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores for uniform paths of Simulink clone fragments the timestamp of the
 * commit that last changed them.
 * <p>
 * The values of the store are the commit timestamps converted with
 * {@link ByteArrayUtils#longToByteArray(long)}.
 */
@Index(name = SimulinkCloneChangeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class SimulinkCloneChangeIndex extends IndexBase implements IProjectIndex {

	/** Unique name for the index. */
	public static final String INDEX_NAME = "simulink-clone-change";

	public SimulinkCloneChangeIndex(IStore store) {
		super(store);
	}

	/** Removes the given uniform paths from the index. */
	public void removeUniformPaths(List<String> deletedUniformPaths) throws StorageException {
		// Keys are uniform paths, matching the keys written by updateTimestamps.
		store.removeWithStrings(deletedUniformPaths);
	}

	/** Updates a list of uniform paths with the given commit timestamp */
	public void updateTimestamps(List<String> uniformPathsToUpdate, long timestamp) throws StorageException {
		// Every path in the batch shares one encoded value, holding the commit timestamp as 8
		// bytes.
		byte[] value = ByteArrayUtils.longToByteArray(timestamp);
		PairList<String, byte[]> keysValues = new PairList<>();
		uniformPathsToUpdate.forEach(key -> keysValues.add(key, value));
		store.putWithStrings(keysValues);
	}

}
