package org.solmerio.engine.service.api.error;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.io.EofException;

/**
 * An exception mapper that knows how to create an HTTP response from any Exception. The error is logged and an
 * internal server error response is returned.
 */
@Provider
public class GenericExceptionMapper extends ExceptionMapperBase<Throwable> {

	/**
	 * This catches every throwable for which no more specific mapper applies. The error is logged
	 * with the request URI and answered with 500.
	 */
	@Override
	public Response toResponse(Throwable e) {
		if (e instanceof EofException) {
			// Indicates that the connection to the client was terminated, so it is only logged at debug level and no
			// response is created.
			loggerProvider.get().debug("Client unexpectedly terminated the connection.", e);
			return null;
		}

		// A null exception message shows up as "null" in the log text.
		String message = "Critical error handling request for '"
				+ requestProvider.get().getUriInfo().getRequestUri() + "': " + e.getMessage();
		loggerProvider.get().error(message, e);
		// The status is always 500, regardless of exception type.
		return buildResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e);
	}
}
