package com.melnevo.index.repository.sap.abapsystem;

import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Global index for remembering ABAP export functions that were scheduled but not yet fetched.
 * <p>
 * Key: configurationId:functionUnitId (see {@link AsynchronousAbapExport#getKey()}).
 * <p>
 * Value: {@link AsynchronousAbapExport}
 */
@Index(name = "asynchronous-abap-export", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class AsynchronousAbapExportIndex extends SerializationBasedValueIndexBase<AsynchronousAbapExport>
		implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "asynchronous-abap-export";

	public AsynchronousAbapExportIndex(IStore store) {
		super(store);
	}

	/** Returns all scheduled exports left in the index */
	public List<AsynchronousAbapExport> getAllScheduledAbapExports() throws StorageException {
		// Returns only the values; the keys can be rebuilt with getKey() whenever needed.
		return getAllEntries().extractSecondList();
	}

	/** Adds a export for later processing to the index */
	public void addScheduledAsynchronousAbapExport(String functionUnitId, String configurationId)
			throws StorageException {
		// The new entry is stamped with the current time, so its age is counted from when it is
		// added here.
		AsynchronousAbapExport asynchronousAbapExport = new AsynchronousAbapExport(functionUnitId, configurationId);
		String key = asynchronousAbapExport.getKey();
		// A duplicate key is rejected instead of overwritten, so the scheduling time of an
		// existing entry is never reset.
		if (getValue(key) != null) {
			// shouldn't happen, just for safety.
			throw new StorageException(
					"Trying to store scheduled ABAP export, but index contains already an entry with key " + key);
		}
		setValue(key, asynchronousAbapExport);
	}

	// Only the key is used, so any object with the same configuration and unit id removes the
	// entry.
	public void removeScheduledAbapExport(AsynchronousAbapExport scheduledExport) throws StorageException {
		removeValue(scheduledExport.getKey());
	}
}
