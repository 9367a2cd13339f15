/*
 * Serves a project's external cross clone classes. It first runs the shared
 * admin-and-audit-license check from the status service, then allows only GET. It then opens the
 * project's external clone index and serializes every clone class the index returns into the
 * response.
 */
package com.melnevo.service.audit.xclones;

import com.melnevo.index.audit.analysis.xclones.ExternalXCloneClass;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

@ASolmeRioService(id = "external-x-clone-classes",

		scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service returning all external cross clones.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ExternalXCloneClass>", description = "Returns the found clone classes.")
public class ExternalXCloneClassService extends SolmeRioServiceBase {

	/** Returns all external clone classes of the project. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// This runs before the method check, so a caller without administrative access or without
		// an audit license is refused with UnauthorizedException, whatever HTTP method was used.
		ExternalXCloneStatusService.checkLocalFileAccessForAuditXClones(getPermissions());
		query.checkMethod(EHttpMethod.GET);

		// The index opened is the one for the project this service is scoped to, and its clone
		// classes are returned as the index gives them, with no filtering here.
		ExternalXCloneIndex index = openProjectIndex(ExternalXCloneIndex.class, null);
		List<ExternalXCloneClass> externalClasses = index.getAllCloneClasses();

		return serializeObjectToHttp(externalClasses, query);
	}
}
