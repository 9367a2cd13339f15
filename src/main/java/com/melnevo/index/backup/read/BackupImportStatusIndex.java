/*
 * Declares a global index named by INDEX_NAME, stored compressed through the annotation, whose
 * values are BackupImportStatus objects handled by the inherited value index base.
 */
package com.melnevo.index.backup.read;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * A single global index for status objects, stored compressed.
 */
@Index(name = BackupImportStatusIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class BackupImportStatusIndex extends SerializationBasedValueIndexBase<BackupImportStatus>
		implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "backup-import-status";

	/**
	 * The given store goes straight to the base class, and this class adds no state or logic.
	 */
	public BackupImportStatusIndex(IStore store) {
		super(store);
	}
}
