/*
 * Answers GET requests with the current project's analysis progress. After checking the method and
 * read permission, it opens the project's analysis progress index and repository log index. Both
 * go to createProgressDescriptors from AnalysisProgressServiceBase, and the result is serialized
 * into the HTTP response together with the query.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for querying project-specific analysis status.
 */
@ASolmeRioService(id = "analysis-progress", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for reporting the project specific analysis progress.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RevisionAnalysisProgress> for the given project.", description = "Returns the progress for the given project.")
public class ProjectAnalysisProgressService extends AnalysisProgressServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Any method other than GET is rejected before permissions are checked.
		query.checkMethod(EHttpMethod.GET);
		// The caller must be allowed to read the current project before its indexes are opened.
		getPermissions().checkReadCurrentProject();

		AnalysisProgressIndex progressIndex = openProjectIndex(AnalysisProgressIndex.class, null);
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

		return serializeObjectToHttp(createProgressDescriptors(progressIndex, logIndex), query);
	}
}
