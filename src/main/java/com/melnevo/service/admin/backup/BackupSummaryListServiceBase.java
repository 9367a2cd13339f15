package com.melnevo.service.admin.backup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.melnevo.index.backup.BackupStatusBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base for services that list the statuses of all backup processes the
 * current user may see, as a map from backup id to the summary that the
 * status page shows: all with the
 * global backup permission, otherwise those of single projects the user may
 * back up.
 */
public abstract class BackupSummaryListServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		boolean mayReadAll = getPermissions().hasGlobalPermission(EGlobalPermission.BACKUP);

		Map<String, Map<String, Object>> visibleStatuses = new LinkedHashMap<>();
		PairList<String, ? extends BackupStatusBase> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			BackupStatusBase status = entries.getSecond(i);
			if (mayReadAll || mayReadSingleProjectBackup(status)) {
				visibleStatuses.put(entries.getFirst(i), BackupStatusServiceBase.createSummary(status));
			}
		}
		return serializeObjectToHttp(visibleStatuses, query);
	}

	/** Returns whether the status is that of a single project the user may back up. */
	private boolean mayReadSingleProjectBackup(BackupStatusBase status) throws StorageException {
		Optional<String> project = status.getSingleProjectId();
		return project.isPresent()
				&& getPermissions().userHasProjectPermission(project.get(), EProjectPermission.BACKUP_DATA);
	}

	/** Returns all backup statuses by backup id. */
	protected abstract PairList<String, ? extends BackupStatusBase> getAllEntries() throws StorageException;
}
