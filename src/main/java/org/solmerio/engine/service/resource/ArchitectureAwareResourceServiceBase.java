package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class for services that are architecture aware by default: If executed on an architecture path, they are
 * executed for all source paths contained in that architecture path. If a non-architecture path is provided, they are
 * executed as usual.
 */
public abstract class ArchitectureAwareResourceServiceBase extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {
		// An architecture path is expanded into the source paths it contains and a plain path
		// passes through; the result is copied into a mutable list for the list-based variant.
		return processQuery(query,
				new ArrayList<>(ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath,
						getProjectStorageSystem(), historyAccessOption)),
				historyAccessOption, recursive);
	}

	/**
	 * Processes the query for the individual elements of the path.
	 */
	protected abstract Object processQuery(HttpQuery query, List<String> uniformPaths,
			HistoryAccessOption historyAccessOption, boolean recursive) throws ServiceException, StorageException;

}
