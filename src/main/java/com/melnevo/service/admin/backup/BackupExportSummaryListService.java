/*
 * Feeds the shared summary-list base with every key and status pair from the global export status
 * index, the same entries the export service writes under each export id.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.write.BackupExportStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service delivering a list of backup session summaries to the UI.
 */
@ASolmeRioService(id = "backup-export-summary", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Provides access to backup export summaries.")
public class BackupExportSummaryListService extends BackupSummaryListServiceBase {

	@Override
	protected PairList<String, ? extends BackupStatusBase> getAllEntries() throws StorageException {
		// The index is opened on each call, so each listing reflects the entries stored at that
		// time.
		BackupExportStatusIndex index = openGlobalIndex(BackupExportStatusIndex.class, null);
		return index.getAllEntries();
	}
}
