package com.melnevo.service.admin.backup;

import java.util.Optional;

import com.melnevo.index.backup.BackupStatusBase;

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
		return serializeObjectToHttp(status, query);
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
