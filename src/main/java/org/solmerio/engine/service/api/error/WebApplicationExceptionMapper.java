package org.solmerio.engine.service.api.error;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * {@link ExceptionMapper} for all Jax-RS {@link WebApplicationException}s.
 * See also {@link GenericExceptionMapper}.
 */
@Provider
public class WebApplicationExceptionMapper extends ExceptionMapperBase<WebApplicationException> {

	@Override
	public Response toResponse(WebApplicationException e) {
		// The status comes from the response already attached to the exception, so the mapper
		// keeps the status chosen by the code that threw it.
		loggerProvider.get().error(getLogMessage(e.getResponse().getStatus(), e), e);

		return buildResponse(e.getResponse().getStatus(), e);
	}
}
