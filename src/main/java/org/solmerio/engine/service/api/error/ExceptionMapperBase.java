package org.solmerio.engine.service.api.error;

import javax.inject.Provider;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.solmerio.engine.index.run.IRecordingLogger;
import org.solmerio.engine.service.handler.HttpRequestUtils;

/**
 * Base class for our custom {@link ExceptionMapper}s.
 */
public abstract class ExceptionMapperBase<T extends Throwable> implements ExceptionMapper<T> {

	/**
	 * Lazy provider to prevent early initialization, as we only need the context
	 * when an exception actually occurred.
	 */
	@Context
	protected Provider<ContainerRequestContext> requestProvider;

	/** Injected and lazy logger. See {@link #requestProvider}. */
	@Context
	protected Provider<IRecordingLogger> loggerProvider;

	/** Builds the appropriate {@link Response}. */
	protected Response buildResponse(int httpStatusCode, T e) {
		// The request context is fetched only here, so it is resolved just when an error response
		// is actually built.
		ContainerRequestContext requestContext = requestProvider.get();
		Response.ResponseBuilder errorResponse = Response.status(httpStatusCode);
		// Only a 404 for a path that counts as an HTML request gets the HTML error page, so a
		// browser sees a page instead of plain text.
		if (httpStatusCode == Response.Status.NOT_FOUND.getStatusCode()
				&& HttpRequestUtils.isHtmlRequest(requestContext.getUriInfo().getPath())) {
			errorResponse.type(MediaType.TEXT_HTML_TYPE)
					.entity(HttpRequestUtils.getHttp404ErrorPageHtml(requestContext));
		} else {
			// Every other status, and a 404 for a non-HTML path, gets a plain-text body built from
			// the status code and the exception.
			errorResponse.type("text/plain")
					.entity(HttpRequestUtils.getHttpExceptionPage(requestContext, httpStatusCode, e));
		}
		return errorResponse.build();
	}
	
	/** Creates a log message from the given information. */
	protected static String getLogMessage(int status, Exception e) {
		return "Status " + status + ": " + e.getMessage();
	}
}
