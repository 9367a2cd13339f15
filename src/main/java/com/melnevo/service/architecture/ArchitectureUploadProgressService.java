/*
 * Reports which architectures are currently in upload analysis, as a map from architecture path to
 * upload type. It delegates to the shared helper in ArchitectureAssessmentServiceBase at the
 * query's history option. Requests must use GET, and the caller needs read access to the current
 * project; both checks run before storage is touched.
 */
package com.melnevo.service.architecture;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Simple service to retrieve a mapping from existing architecture paths to EArchitectureUploadType that indicates that
 * an Architecture is going through analysis.
 */
@ASolmeRioService(id = "architecture-analysis-progress", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns any pending architecture uploads as a map from path to "
		+ "EArchitectureUploadType")
public class ArchitectureUploadProgressService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();

		// ArchitectureComponentAssignmentService unions this helper's keys with the assessment
		// index keys, so both services share one notion of in-progress uploads.
		return serializeObjectToHttp(
				ArchitectureAssessmentServiceBase.getUploadsInProgress(getProjectStorageSystem(),
						determineHistoryOption(query)), query);
	}
}
