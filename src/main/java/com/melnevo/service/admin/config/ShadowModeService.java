/*
 * Reports whether the server is in shadow mode, as plain text, through an anonymous GET service at
 * global scope, reading the setting from the global storage on each request. Its ID constant is
 * the id under which the service annotation registers it.
 */
package com.melnevo.service.admin.config;

import org.solmerio.engine.index.option.ShadowModeOption;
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
@ASolmeRioService(id = ShadowModeService.ID, type = ESolmeRioServiceType.CORE, scopes = {
		ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "This service allows to retrieve the server's shadow mode state.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Plain text", description = "true/false, whether or" +
		" not the server is currently in shadow mode.")
public class ShadowModeService extends SolmeRioServiceBase {

	/** Service id. */
	public static final String ID = "shadow-mode";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The HTTP method is checked before any storage is read, so only GET reaches the lookup.
		query.checkMethod(EHttpMethod.GET);
		try {
			// String.valueOf turns the boolean into the body text, so a client gets exactly "true"
			// or "false".
			return createTextResult(String.valueOf(ShadowModeOption.isShadowModeEnabled(
					getGlobalStorageSystem())));
		} catch (StorageException e) {
			// A storage failure becomes an internal service error whose message includes the
			// cause's text, with the cause kept attached.
			throw new InternalServiceException(
					"Could not retrieve the shadow mode setting from the database: " + e.getMessage(),
					e);
		}
	}
}
