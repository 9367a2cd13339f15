package org.solmerio.engine.service.api.error;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.io.EofException;

/**
 * {@link ExceptionMapper} providing the default exception handling behavior for all
 * {@link Throwable}s.
 */
@Provider
public class GenericExceptionMapper extends ExceptionMapperBase<Throwable> {

	@Override
	public Response toResponse(Throwable e) {
		// A client that dropped the connection cannot receive a response anyway, so it is not
		// logged as an error.
		if (e instanceof EofException) {
			// Client disconnects are only logged at debug level and get no response.
			loggerProvider.get().debug("Client unexpectedly terminated the connection.", e);
			return null;
		}

		// The method and full request URI are included so a critical error can be traced back to
		// the request that caused it.
		String message = "Critical error handling " + requestProvider.get().getMethod() + " request for '"
				+ requestProvider.get().getUriInfo().getRequestUri() + "': " + e.getMessage();
		loggerProvider.get().error(message, e);
		return buildResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e);
	}
}
