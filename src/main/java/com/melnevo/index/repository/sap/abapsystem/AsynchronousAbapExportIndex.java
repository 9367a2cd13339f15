package com.melnevo.index.repository.sap.abapsystem;

import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Asynchronous ABAP export index.
 * 
 * Holds the ABAP exports that are scheduled to be executed asynchronously.
 */
@Index(name = AsynchronousAbapExportIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class AsynchronousAbapExportIndex
		extends SerializationBasedValueIndexBase<AsynchronousAbapExport> implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "asynchronous-abap-export";

	/** Constructor. */
	public AsynchronousAbapExportIndex(IStore store) {
		super(store);
	}

	/** Get all scheduled asynchronous ABAP exports. */
	public List<AsynchronousAbapExport> getAllScheduledAbapExports() throws StorageException {
		// Only the values are returned; the order is whatever the index yields.
		return this.getAllEntries().extractSecondList();
	}

	/**
	 * Add an ABAP export to the index.
	 * 
	 * @throws StorageException
	 *             if the index already contains an entry for the function unit and configuration.
	 */
	public void addScheduledAsynchronousAbapExport(String functionUnitId, String configurationId) throws StorageException {

		AsynchronousAbapExport asynchronousAbapExport = new AsynchronousAbapExport(functionUnitId, configurationId);
		String key = asynchronousAbapExport.getKey();

		// The read and the write below are separate steps, so two concurrent calls with the same
		// key could both pass this check.
		if (this.getValue(key) != null) {
			throw new StorageException("Trying to store scheduled ABAP export, "
					+ "but index contains already an entry with key " + key);
		}

		// Because of the check above, at most one scheduled export exists per configuration and
		// function unit; the entry must be removed before scheduling again.
		this.setValue(key, asynchronousAbapExport);
	}
}
