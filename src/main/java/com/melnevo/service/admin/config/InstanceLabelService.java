/*
 * Serves the server's instance label as plain text through an anonymous GET service at global
 * scope, reading the label from the global storage on each request. Its ID constant is the id
 * under which the service annotation registers it.
 */
package com.melnevo.service.admin.config;

import com.melnevo.core.options.InstanceLabelOption;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

@ASolmeRioAnonymousService
@ASolmeRioService(id = InstanceLabelService.ID, type = ESolmeRioServiceType.CORE, scopes = {
		ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "This service allows to retrieve the server's instance label, as set in the admin "
		+ "settings.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Plain text", description = "The label of the " +
		"instance, if set.")
public class InstanceLabelService extends SolmeRioServiceBase {

	/** Service id. */
	public static final String ID = "instance-label";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The HTTP method is checked before any storage is read, so only GET reaches the lookup.
		query.checkMethod(EHttpMethod.GET);
		try {
			// The label is read fresh for every call, so a change in the admin settings shows up
			// on the next request.
			return createTextResult(InstanceLabelOption.getLabel(getGlobalStorageSystem()));
		} catch (StorageException e) {
			// A storage failure becomes an internal service error whose message includes the
			// cause's text, with the cause kept attached.
			throw new InternalServiceException(
					"Could not retrieve the instance label from the database: " + e.getMessage(),
					e);
		}
	}
}
