/*
 * Creates or restores a snapshot of the whole storage for debugging, and only when the underlying
 * storage system is held in memory. The command comes from the query target and is matched
 * case-insensitively against ESnapshotCommand. Checks run in order: HTTP method, debug permission,
 * storage type, then command. Any failure throws before storage is touched. A restore needs an
 * earlier CREATE on the same storage system instance.
 */
package org.solmerio.engine.service.admin;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * This service allows to create and restore snapshots of the entire storage
 * system. This is used for debugging and testing and only works for the
 * in-memory storage system.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "This service allows to create and restore snapshots of "
		+ "the entire storage system. This is used for debugging and testing "
		+ "and only works for the in-memory storage system.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Executes the command after the slash. Possible commands are described in ESnapshotCommand.")
public class StorageSnapshotService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		query.checkMethod(EHttpMethod.GET);
		// Permission is checked before the storage type is inspected, so callers without debug
		// rights never learn which storage is in use.
		getPermissions().checkDebug();

		// The root storage system can wrap the real one, so the instanceof test is made on the
		// underlying system.
		IStorageSystem coreStorageSystem = getServiceInfo()
				.getRootStorageSystem().getUnderlyingStorageSystem();
		if (!(coreStorageSystem instanceof InMemoryStorageSystem)) {
			throw new InternalServiceException(
					"Snapshots are only supported when using in-memory storage!");
		}

		InMemoryStorageSystem storageSystem = (InMemoryStorageSystem) coreStorageSystem;
		// E.g. a target of "restore" or "RESTORE" yields RESTORE, and a lookup that yields null is
		// reported as not found.
		ESnapshotCommand command = EnumUtils.valueOfIgnoreCase(
				ESnapshotCommand.class, query.getTarget());
		if (command == null) {
			throw new ServiceNotFoundException("Unknown command: "
					+ query.getTarget());
		}

		switch (command) {
		case CREATE:
			storageSystem.createSnapshot();
			break;
		case RESTORE:
			// Without an earlier CREATE there is nothing to restore, so this fails instead of
			// silently succeeding.
			if (storageSystem.hasSnapshot()) {
				storageSystem.restoreFromSnapshot();
			} else {
				throw new InternalServiceException(
						"Failed to restore as no previous snapshot was found!");
			}
			break;
		// Only reached if a constant is added to ESnapshotCommand without a case here.
		default:
			throw new ServiceNotFoundException("Unknown command: " + command);
		}

		return SUCCESS;
	}

	/** Possible commands for this service. */
	public static enum ESnapshotCommand {
		/** Creates a snapshot. */
		CREATE,
		/** Restores the most recent snapshot. */
		RESTORE;
	}
}
