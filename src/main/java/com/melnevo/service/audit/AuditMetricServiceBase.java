package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Super class for services in the "audit" package. Extends {@link SolmeRioServiceBase} by providing access to the
 * current project.
 */
public abstract class AuditMetricServiceBase extends SolmeRioServiceBase {

	/** Processes the given query and returns the result. */
	public abstract HttpResult process(HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Returns the {@link ProjectDataAccessor} for the given project and alias with optional remote path.
	 */
	protected ProjectDataAccessor getProjectDataAccessor(String projectName, String projectAlias, String uniformPath)
			throws StorageException {
		// Opens the project's own storage, independent of the storage the service base already
		// has.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectName));

		// Metrics are always read from the head of the default branch, whatever branch the request
		// came from.
		HistoryAccessOption defaultBranchHistoryOption = HistoryAccessOption
				.readHead(getDefaultBranchName(projectStorageSystem));

		return new ProjectDataAccessor(projectStorageSystem, defaultBranchHistoryOption, projectName, projectAlias,
				uniformPath);
	}

	/** Returns the {@link ProjectDataAccessor} for the given project with path. */
	protected ProjectDataAccessor getProjectDataAccessor(String projectName, String uniformPath)
			throws StorageException {
		// No alias is given on this path; it is passed on as null.
		return getProjectDataAccessor(projectName, null, uniformPath);
	}
}
