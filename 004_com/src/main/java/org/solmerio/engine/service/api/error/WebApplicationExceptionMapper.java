/*
 * Logs a WebApplicationException and builds the error page with the status taken from the
 * exception's own response.
 */
package org.solmerio.engine.service.api.error;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class WebApplicationExceptionMapper extends ExceptionMapperBase<WebApplicationException> {

	@Override
	public Response toResponse(WebApplicationException e) {
		loggerProvider.get().error(e);
		return buildResponse(e.getResponse().getStatus(), e);
	}
}
