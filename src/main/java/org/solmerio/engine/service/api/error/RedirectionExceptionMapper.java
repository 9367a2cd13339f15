package org.solmerio.engine.service.api.error;

import javax.ws.rs.RedirectionException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps {@link RedirectionException}s to a "303 See Other" response pointing to
 * the exception's location.
 */
@Provider
public class RedirectionExceptionMapper implements ExceptionMapper<RedirectionException> {

	@Override
	public Response toResponse(RedirectionException exception) {
		// No error page and no logging are done here; the client is simply sent to the exception's
		// location.
		return Response.seeOther(exception.getLocation()).build();
	}
}
