package com.melnevo.index.testgap.dotnet;

import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Project index that stores a mapping from program version to timestamp.
 */
public class DotNetProgramVersionIndex extends LongIndex {

	/** Unique name identifying the index. */
	public static final String INDEX_NAME = "dot-net-program-versions";

	/** Constructor. */
	public DotNetProgramVersionIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given version in the index unless it already exists. In this
	 * case an exception is thrown.
	 */
	public void setValueUnlessItExists(String version, long timestamp) throws StorageException {
		// Checking and then setting is not atomic; two concurrent calls for one version could both
		// pass the check.
		if (getValue(version) != null) {
			throw new StorageException("The version " + version + " already exists. Cannot overwrite it.");
		}

		setValue(version, timestamp);
	}
}
