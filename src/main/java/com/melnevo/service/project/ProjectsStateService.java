/*
 * Global service for the web UI that returns the current analysis state of the projects. It
 * delegates entirely to PerspectiveContextUtils.getProjectsState and serializes the resulting
 * ProjectsState as the HTTP response.
 */
package com.melnevo.service.project;

import com.melnevo.service.dashboard.PerspectiveContextUtils;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service to return information about the state of all analyses. */
@ASolmeRioService(id = "project-state-info", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the most up-to-date information about completed and currently-analyzed projects.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "PerspectiveContext", description = "Returns the most up-to-date information about completed and currently-analyzed projects.")
public class ProjectsStateService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// The state is computed fresh on each request from the service's info object, which is why
		// each answer reflects the current analysis state.
		return serializeObjectToHttp(PerspectiveContextUtils.getProjectsState(info), query);
	}
}
