package com.melnevo.service.admin.backup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.write.BackupExportStatus;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base for services that return the status of one backup process. The key of
 * the backup is the target of the request (the part after the service id).
 * Reading the status of a backup of a single project needs the backup
 * permission in that project, otherwise the global backup permission.
 */
public abstract class BackupStatusServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		String key = query.getTarget();
		BackupStatusBase status = getStatusSummary(key);
		if (status == null) {
			throw new ServiceNotFoundException("No backup with id " + key);
		}
		checkMayRead(status);
		return serializeObjectToHttp(createSummary(status), query);
	}

	/**
	 * Returns what the status page shows: the state, message, start and logs of the backup and, of an export, the
	 * file it writes (its options, which the status holds, have no JSON form).
	 */
	static Map<String, Object> createSummary(BackupStatusBase status) {
		Map<String, Object> summary = new LinkedHashMap<>();
		summary.put("status", status.getStatus());
		summary.put("statusMessage", status.getStatusMessage());
		summary.put("startDate", status.getStartDate());
		summary.put("logs", status.getLogs());
		if (status instanceof BackupExportStatus exportStatus) {
			summary.put("backupTarget", exportStatus.getBackupExportOptions().getBackupTarget());
		}
		return summary;
	}

	/** Checks that the current user may read the given status. */
	protected void checkMayRead(BackupStatusBase status) throws ServiceException, StorageException {
		Optional<String> project = status.getSingleProjectId();
		if (project.isPresent()) {
			getPermissions().checkProjectPermission(project.get(), EProjectPermission.BACKUP_DATA);
		} else {
			getPermissions().checkBackupAccess();
		}
	}

	/**
	 * Returns the status of the backup with the given key or <code>null</code>
	 * if there is none.
	 */
	protected abstract BackupStatusBase getStatusSummary(String key) throws StorageException;
}
