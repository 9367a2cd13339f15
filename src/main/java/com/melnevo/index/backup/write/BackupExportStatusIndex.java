package com.melnevo.index.backup.write;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * {@link IGlobalIndex} for the status of the backup write trigger.
 */
@Index(name = BackupExportStatusIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class BackupExportStatusIndex extends SerializationBasedValueIndexBase<BackupExportStatus>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "backup-export-status";

	/** Constructor. */
	public BackupExportStatusIndex(IStore store) {
		// Values are stored serialized and compressed, as declared in the annotation.
		super(store);
	}

}
