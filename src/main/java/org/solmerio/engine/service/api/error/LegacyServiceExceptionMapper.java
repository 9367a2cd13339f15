/*
 * Turns a ServiceException into a response with the exception's own HTTP status, after logging
 * that status and message at error level.
 */
package org.solmerio.engine.service.api.error;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.error.ServiceException;

/**
 * {@link ExceptionMapper} for legacy Jetty {@link ServiceException}s.
 */
@Provider
public class LegacyServiceExceptionMapper extends ExceptionMapperBase<ServiceException> {

	@Override
	public Response toResponse(ServiceException e) {
		loggerProvider.get().error(getLogMessage(e.getHttpResponseCode(), e), e);
		int code = e.getHttpResponseCode();
		// A 404 for an HTML path gets the HTML error page; other codes get plain text.
		return buildResponse(code, e);
	}
}
