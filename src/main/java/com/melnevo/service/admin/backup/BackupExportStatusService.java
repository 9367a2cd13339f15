/*
 * Supplies one backup export status to the shared status-service base by looking up the given key
 * in the global export status index, which the export service fills under its export id.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.write.BackupExportStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * Lists the status of backup exports.
 */
@ASolmeRioService(id = "backup-export-status/", scopes = ESolmeRioServiceScope.GLOBAL)
public class BackupExportStatusService extends BackupStatusServiceBase {

	@Override
	protected BackupStatusBase getStatusSummary(String key) throws StorageException {
		BackupExportStatusIndex index = openGlobalIndex(BackupExportStatusIndex.class, null);
		return index.getValue(key);
	}
}
