/*
 * Shared request handling for the performance CSV downloads. process accepts only GET, requires
 * the administrative-services permission, then asks the subclass for the CSV text and returns it
 * with the CSV type and a file-download header. openPerformanceIndexes collects the performance
 * indexes to report on as pairs of a label and an index. Subclasses iterate this PairList, writing
 * the first element as the Project column and reading rows from the second.
 */
package com.melnevo.service.system.performance;

import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for performance downloads.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the report as download.", returnValue = "A textual CSV report.")
public abstract class PerformanceDataDownloadServiceBase extends SolmeRioServiceBase {

	/** Separator for CSV files */
	protected static final String SEPARATOR = ";";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method check runs before the permission check, so a non-GET request is rejected on
		// its method alone.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkAccessAdministrativeServices();
		// The full CSV is built in memory as one String before the response is created.
		return new HttpResult(EMimeType.CSV, createCsvContent(), HttpResult.getFileDownloadHeader());
	}

	/**
	 * Opens the projects and the maintenance to create the CSV content.
	 */
	protected abstract String createCsvContent() throws StorageException;

	/**
	 * Open necessary performance indexes.
	 */
	protected PairList<String, PerformanceIndexBase> openPerformanceIndexes() throws StorageException {
		// Uses the service's root storage provider; the static overload lets the same collection
		// run with any provider.
		return openPerformanceIndexes(getServiceInfo().getRootStorageSystemProvider());
	}

	/**
	 * Open necessary performance indexes.
	 */
	public static PairList<String, PerformanceIndexBase> openPerformanceIndexes(
			IStorageSystemProvider rootStorageSystem) throws StorageException {
		PairList<String, PerformanceIndexBase> result = new PairList<>();
		// The maintenance index comes first under this fixed label, which then appears in the
		// Project column of every export.
		result.add("##maintenance##",
				IndexUtils.openPerformanceIndex("##maintenance##", rootStorageSystem));
		// Every project in the global project index is considered, not only those visible to the
		// caller.
		for (ProjectInfo project : IndexUtils.openProjectIndex(rootStorageSystem).getAllEntries()
				.extractSecondList()) {
			// Projects being deleted or reanalyzed get no index opened and no rows in any export.
			if (project.isDeletingOrReanalyzing()) {
				continue;
			}
			// Projects are keyed by their id, which becomes the Project label in the CSVs.
			result.add(project.getId(),
					IndexUtils.openPerformanceIndex(project.getId(), rootStorageSystem));
		}
		return result;
	}
}
