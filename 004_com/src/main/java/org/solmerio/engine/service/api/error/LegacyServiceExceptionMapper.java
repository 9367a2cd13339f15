/*
 * Logs a legacy ServiceException and answers with the HTTP status code the exception carries,
 * formatted by the shared buildResponse.
 */
package org.solmerio.engine.service.api.error;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.error.ServiceException;

/**
 * Exception mapper for the legacy service support.
 */
@Provider
public class LegacyServiceExceptionMapper extends ExceptionMapperBase<ServiceException> {

	@Override
	public Response toResponse(ServiceException e) {
		loggerProvider.get().error(e);
		int code = e.getHttpResponseCode();
		return buildResponse(code, e);
	}

}
